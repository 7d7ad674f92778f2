/*
 * Continues a download after the host's permission request calls back: onEvent ignores its
 * arguments and calls downloadAsset on the listener's fragment.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.misc.ArgsCallback;

class StoragePermissionCallback extends ArgsCallback {
    final DownloadClickListener clickListener;

    StoragePermissionCallback(DownloadClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onEvent(Object... args) {
        clickListener.fragment.downloadAsset();
    }
}
