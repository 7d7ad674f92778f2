/*
 * Yes-button handler for the large-download dialog. It starts downloadAll with the response's
 * assets and reuses the byte total that DownloadSizeCallback already summed, instead of adding the
 * sizes up again.
 */
package com.evlarix.veri.photosfeed;

import android.content.DialogInterface;

import com.evlarix.veri.api.response.AssetsResponse;

class ConfirmDownloadClickListener implements DialogInterface.OnClickListener {
    final DownloadSizeCallback callback;
    final AssetsResponse response;
    final long totalBytes;

    ConfirmDownloadClickListener(DownloadSizeCallback callback, AssetsResponse response, long totalBytes) {
        this.callback = callback;
        this.response = response;
        this.totalBytes = totalBytes;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PhotosFeedActivity.downloadAll(this.callback.activity, this.response.assets, this.totalBytes);
    }
}
