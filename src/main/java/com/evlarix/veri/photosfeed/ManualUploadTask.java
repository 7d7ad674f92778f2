/*
 * Prepares a user-picked set of local media for upload to one event, working on the AsyncTask
 * background thread. Each UploadRecord is checked against the upload database and the current
 * media scan. Records already completed for this event are skipped; the rest get the event
 * attached and are either reset or saved new. Finally a toast reports the skipped items and an
 * AssetUploaderWorker run is scheduled for the kept ones. The task returns null, and its results
 * are the database writes, the toast and the scheduled work.
 */
package com.evlarix.veri.photosfeed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.upload.AssetUploaderWorker;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.evlarix.veri.upload.UploadRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ManualUploadTask extends AsyncTask {
    String tag = "ManualUploadTask";

    Context context;
    ApiService api;
    long eventId;
    boolean wifiOnly;
    PhotoUploadDatabase uploadDb;
    List<Asset> scannedMedia;
    List<UploadRecord> assets;
    String eventKey;

    public ManualUploadTask(Context context, String eventKey, long eventId, PhotoUploadDatabase uploadDb,
                            ApiService api, List<UploadRecord> assets, List<Asset> scannedMedia, boolean wifiOnly) {
        this.context = context;
        this.api = api;
        this.eventId = eventId;
        this.wifiOnly = wifiOnly;
        this.scannedMedia = scannedMedia;
        this.eventKey = eventKey;
        this.uploadDb = uploadDb;
        this.assets = assets;

        VeriLog.logInfo(tag, "Created ManualUploadTask");
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // Used only as a set of scanned uuids: the values are null and only containsKey is read.
        Map<String, Object> scannedMediaById = new HashMap<>();
        for (Asset localMedia : scannedMedia) {
            scannedMediaById.put(localMedia.uuid, null);
        }

        // URLs already stored in the upload database; used below to choose between resetting an
        // existing row and saving a new one.
        HashMap<String, Void> scannedPhotoUrls = uploadDb.getPhotoUrls();

        final List<String> skipped = new ArrayList<>();
        List<String> doUpload = new ArrayList<>();

        int skippedPhotos = 0;
        int skippedVideos = 0;
        int dontSkipPhotos = 0;
        int dontSkipVideos = 0;

        // Each record ends up either skipped or kept, and is counted as photo or video within that
        // group; the kept totals feed the scheduled job.
        for (UploadRecord localMedia : assets) {
            boolean processFile = true;
            if (uploadDb.hasCompletedEvent(localMedia.url, eventId)) {
                // already uploaded to this event previously

                // check if this asset has been deleted - then we would want to allow it to be uploaded as a new asset
                List<UploadRecord> records = uploadDb.getPhotosByUrl(localMedia.url);
                // Takes the first stored record for the url, so the list must be non-empty
                // whenever hasCompletedEvent is true.
                UploadRecord previousMedia = records.get(0);
                if (!scannedMediaById.containsKey(previousMedia.uuid)) {
                    processFile = false;
                    VeriLog.logInfo(tag, "ignoring asset already uploaded to this event: " + localMedia.url);
                    skipped.add(localMedia.url);
                    if (localMedia.isPhoto()) {
                        skippedPhotos++;
                    } else {
                        skippedVideos++;
                    }
                } else {
                    VeriLog.logInfo(tag, "found asset that was deleted, allowing upload: " + localMedia.url + ", uuid: " + previousMedia.uuid);
                    previousMedia.uuid = UUID.randomUUID().toString();
                    uploadDb.updatePhoto(previousMedia);
                }
            }

            if (processFile) {
                if (localMedia.isPhoto()) {
                    dontSkipPhotos++;
                } else {
                    dontSkipVideos++;
                }
                Log.i(tag, "doUpload: " + localMedia.url);
                // A url already in the database gets this event attached and its stored state
                // reset, instead of a second row.
                if (scannedPhotoUrls.containsKey(localMedia.url)) {
                    VeriLog.logInfo(tag, "found media already scanned, resetting uploaded - " + localMedia.url);

                    uploadDb.addEventId(localMedia.url, eventId);
                    uploadDb.resetPhotoState(localMedia.url);

                } else {
                    Log.i(tag, "not previously scanned, adding to db");
                    uploadDb.addEventId(localMedia.url, eventId);
                    // A new record gets a fresh uuid and cleared ignore fields before it is saved,
                    // so ignore values carried on the object are not stored.
                    localMedia.uuid = UUID.randomUUID().toString();
                    localMedia.ignoreReason = null;
                    localMedia.isIgnored = false;
                    uploadDb.savePhoto(localMedia);
                }

                doUpload.add(localMedia.url);
            }
        }
        // Only the size of skipped is used, for the toast count.
        if (!skipped.isEmpty()) {
            final String label = AppUtils.getMediaCountLabel(skippedPhotos, skippedVideos);

            // doInBackground runs off the main thread, so the Toast is posted to the main looper;
            // with 3 skipped items the text starts "Skipping 3" followed by the label.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Skipping " + skipped.size() + label + " already uploaded to this event", Toast.LENGTH_LONG).show();
                }
            });
        }

        if (!doUpload.isEmpty()) {
            String label = AppUtils.getMediaCountLabel(dontSkipPhotos, dontSkipVideos);
            // The count passed is kept photos plus kept videos, so 4 photos and 2 videos give 6.
            AssetUploaderWorker.scheduleManualUpload(wifiOnly, eventKey, eventId, dontSkipPhotos + dontSkipVideos, label);
        }

        return null;
    }
}
