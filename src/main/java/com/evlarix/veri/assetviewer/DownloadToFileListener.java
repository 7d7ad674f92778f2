/*
 * Receives the download started by DownloadTask and copies the stream into the target file. It
 * then registers the file with the media store and reports the outcome with a toast posted to the
 * fragment's root layout.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.storage.StorageClient;

import java.io.File;
import java.io.InputStream;

class DownloadToFileListener implements StorageClient.DownloadListener {
    final DownloadTask parent;
    final File file;

    DownloadToFileListener(DownloadTask parent, File file){
        this.parent = parent;
        this.file = file;
    }

    @Override
    public void onRetry() {
        // A retry only logs; nothing is written or shown.
        AppLogger.logInfo(parent.fragment.logTag, "credentials updated");
    }

    @Override
    public void onStream(InputStream inputStream) {
        Utils.copyStreamToFile(inputStream, file);

        // add to the media store so it appears in the gallery
        if (this.parent.asset.type == 1) {
            // Types 1 and 2 are registered as image and video; any other type is only logged, yet
            // the success toast below still appears.
            Utils.addImageToMediaStore(this.parent.fragment.context, file.getAbsolutePath(), "", parent.asset.timestamp, "Downloaded from Lumio");
        } else if (this.parent.asset.type == 2) {
            Utils.addVideoToMediaStore(this.parent.fragment.context, file.getAbsolutePath(), parent.asset.timestamp, "Downloaded from Lumio");
        } else {
            AppLogger.logInfo(this.parent.fragment.logTag, "not handling download of reply at this time");
        }
        // View.post queues the toast onto the UI thread that owns rootLayout.
        this.parent.fragment.rootLayout.post(new DownloadSuccessToast(this));
    }

    @Override
    public void onError(String err) {
        AppLogger.logError(parent.fragment.logTag, "error downloading asset: " + err);
        parent.fragment.rootLayout.post(new DownloadErrorToast(this));
    }
}
