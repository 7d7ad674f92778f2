/*
 * Runnable posted by DownloadToFileListener after a failed download; it shows a long error toast
 * using the fragment's context.
 */
package com.evlarix.veri.assetviewer;

import android.widget.Toast;

class DownloadErrorToast implements Runnable {
    final DownloadToFileListener parent;

    DownloadErrorToast(DownloadToFileListener parent){
        this.parent = parent;
    }

    @Override
    public void run() {
        Toast.makeText(this.parent.parent.fragment.context, "Error Downloading", Toast.LENGTH_LONG).show();
    }
}
