/*
 * Runnable posted by DownloadToFileListener once the file has been saved; it shows a long
 * completion toast using the fragment's context.
 */
package com.evlarix.veri.assetviewer;

import android.widget.Toast;

class DownloadSuccessToast implements Runnable {
    final DownloadToFileListener parent;

    DownloadSuccessToast(DownloadToFileListener parent){
        this.parent = parent;
    }

    @Override
    public void run() {
        Toast.makeText(this.parent.parent.fragment.context, "Finished Downloading!", Toast.LENGTH_LONG).show();
    }
}
