/*
 * Last step of image sharing, posted to the UI thread: it turns the written file into a
 * FileProvider content URI and hands it to the fragment's share action as image/jpeg.
 */
package com.evlarix.veri.assetviewer;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;

import java.io.File;

class ShareFileRunnable implements Runnable {
    final ShareDownloadListener parent;
    final File file;

    ShareFileRunnable(ShareDownloadListener parent, File file){
        this.parent = parent;
        this.file = file;
    }
    @Override
    public void run() {
        if (this.file.exists()) {
            // The authority is read from a string resource and must match the app's declared
            // FileProvider authority.
            Uri uri = FileProvider.getUriForFile(parent.parent.fragment.context, parent.parent.fragment.context.getString(R.string.file_provider_authority), file);
            AppLogger.logInfo(parent.parent.fragment.logTag, "uri for shared image: " + uri);
            parent.parent.fragment.shareAsset("image/jpeg", parent.parent.title, uri, parent.parent.asset);
        } else {
            // When the file is missing, a generic error toast shows instead of the share.
            AppLogger.logError(parent.parent.fragment.logTag, "share file doesn't exist!");
            Toast.makeText(parent.parent.fragment.context, parent.parent.fragment.context.getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
        }
        // The progress bar is hidden in both branches, which ends the share flow.
        parent.parent.fragment.progressBar.setVisibility(View.INVISIBLE);
    }
}
