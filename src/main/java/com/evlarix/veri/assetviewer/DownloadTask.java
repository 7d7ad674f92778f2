/*
 * Background task that saves an asset into the public DCIM directory. It builds a file name from
 * the host's event name and the media id, then starts a storage download whose
 * DownloadToFileListener writes the file.
 */
package com.evlarix.veri.assetviewer;

import android.os.AsyncTask;
import android.os.Environment;

import com.evlarix.veri.Utils;
import com.evlarix.veri.model.MediaItem;

import java.io.File;

class DownloadTask extends AsyncTask<Void, Void, Void> {
    final AssetViewerFragment fragment;
    final MediaItem asset;

    DownloadTask(AssetViewerFragment fragment, MediaItem asset){
        this.fragment = fragment;
        this.asset = asset;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String downloadFileName = this.fragment.host.getEvent().name + "_" + asset.mediaId;
        String s3FileName = Utils.getAssetFileName(asset);
        // Type 1 gets .jpg and type 2 gets .mp4, while any other type keeps no extension; for
        // example, event "Party", id 42 and type 1 give Party_42.jpg.
        if (this.asset.type == 1) {
            downloadFileName += ".jpg";
        } else if (this.asset.type == 2) {
            downloadFileName += ".mp4";
        }

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File file = new File(storageDir, downloadFileName);

        // doInBackground returns right after starting the download; the listener writes the file
        // later.
        this.fragment.host.getStorageClient().download("lumio-images", s3FileName, new DownloadToFileListener(this, file));

        return null;
    }
}
