/*
 * Uploads an event's image from AsyncTask's background method under a name built from the event
 * id, e.g. id 42 becomes "42.jpg". The outcome is only logged: onRetry does nothing and the task
 * returns null, so callers get no result from it.
 */
package com.evlarix.veri.createevent;

import android.os.AsyncTask;

import com.evlarix.veri.VeriLog;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;

public class ImageUploadTask extends AsyncTask<Void, Void, Void> {

    /**
     * The runtime class's simple name, used as the tag for both log lines.
     */
    final String tag = getClass().getSimpleName();

    long eventId;
    File imageFile;
    CloudStorage uploader;

    public ImageUploadTask(CloudStorage uploader, File file, long id) {
        this.uploader = uploader;
        this.imageFile = file;
        this.eventId = id;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String name = eventId + ".jpg";
        uploader.upload(name, imageFile, 4, new CloudStorage.UploadCallback() {
            @Override
            public void onSuccess() {
                VeriLog.logInfo(tag, "successfully uploaded event image to s3");
            }

            @Override
            public void onRetry() {
            }

            @Override
            public void onError(String e) {
                VeriLog.logInfo(tag, "exception uploading event image: " + e);
            }
        });
        return null;
    }

}
