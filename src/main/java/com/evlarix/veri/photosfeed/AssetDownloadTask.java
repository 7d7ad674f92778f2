/*
 * Queues an event's media items in the downloads table on a worker thread, then starts the
 * download service. onPostExecute runs on the main thread only after doInBackground returns, so
 * the service never starts before every row has been added.
 */
package com.evlarix.veri.photosfeed;

import android.os.AsyncTask;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.DownloaderService;
import com.evlarix.veri.model.MediaItem;
import com.evlarix.veri.upload.UploadDatabase;

import java.util.List;

class AssetDownloadTask extends AsyncTask<Void, Void, Void> {
    final PhotosFeedActivity activity;
    /**
     * Raw list: each element is cast to MediaItem inside the loop, so an element of any other type
     * throws ClassCastException on the worker thread.
     */
    final List assets;

    AssetDownloadTask(PhotosFeedActivity activity, List assets) {
        this.activity = activity;
        this.assets = assets;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AppLogger.logInfo("PhotosFeedActivity", "starting download from background");
        UploadDatabase db = UploadDatabase.getInstance(this.activity);
        for (Object obj : this.assets) {
            MediaItem mediaItem = (MediaItem) obj;
            // the user's own uploads are skipped
            if (mediaItem.userId != this.activity.userDataRepo.getCurrentUser().id) {
                // Each row is tagged with the activity's current event id and hash.
                db.addDownload(mediaItem, this.activity.event.eventId, this.activity.event.hash);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The logged count is the whole list's size, including the user's own uploads that were
        // skipped.
        AppLogger.logInfo("PhotosFeedActivity", "loaded " + this.assets.size() + " assets into downloads db");
        PhotosFeedActivity photosFeedActivity = this.activity;
        DownloaderService.start(photosFeedActivity, photosFeedActivity.assetUploadManager, photosFeedActivity.event.eventName);
    }
}
