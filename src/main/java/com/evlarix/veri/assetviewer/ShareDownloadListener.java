/*
 * Second step of image sharing: it writes the downloaded stream to a file in the app's private
 * files directory, then posts ShareFileRunnable to the UI thread. Any failure hides the progress
 * bar and shows the generic error toast.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;
import android.widget.Toast;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.Utils;
import com.evlarix.veri.storage.StorageClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class ShareDownloadListener implements StorageClient.DownloadListener {
    final ShareDownloadRunnable parent;

    ShareDownloadListener(ShareDownloadRunnable parent){
        this.parent = parent;
    }

    @Override
    public void onRetry() {
        // ignore
    }

    @Override
    public void onStream(InputStream inputStream) {
        // The name depends only on the media id, so sharing the same asset again reuses this path.
        File imageFile = new File(this.parent.fragment.context.getFilesDir(), "lumio_share_" + this.parent.asset.mediaId + ".jpg");
        try {
            // createNewFile returns false without throwing when the file already exists, so a
            // repeated share still reaches the copy.
            imageFile.createNewFile();
            Utils.copyStreamToFile(inputStream, imageFile);
            this.parent.fragment.progressBar.post(new ShareFileRunnable(this, imageFile));
        } catch (IOException e) {
            AppLogger.logError(parent.fragment.logTag, "error creating file: " + e);
            showError();
        }
    }

    @Override
    public void onError(String err) {
        AppLogger.logError(parent.fragment.logTag, "error downloading from s3: " + err);
        showError();
    }

    private void showError() {
        // Posted through the progress bar so the view change and the toast run on the UI thread.
        parent.fragment.progressBar.post(new Runnable() {
            @Override
            public void run() {
                parent.fragment.progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(parent.fragment.context, parent.fragment.context.getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
