/*
 * Uploads one event image off the main thread: the object is named after the event id and the file
 * goes to the storage client along with an ImageUploadListener that logs the outcome under this
 * task's tag.
 */
package com.evlarix.veri.createevent;

import android.os.AsyncTask;

import com.evlarix.veri.storage.StorageClient;

import java.io.File;

public class EventImageUploadTask extends AsyncTask<Void, Void, Void> {
    StorageClient uploader;
    File imageFile;
    long eventId;

    final String tag;

    public EventImageUploadTask(StorageClient uploader, File imageFile, long eventId) {
        tag = EventImageUploadTask.class.getSimpleName();
        this.uploader = uploader;
        this.imageFile = imageFile;
        this.eventId = eventId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // E.g. event id 42 gives the key "42.jpg".
        String key = eventId + ".jpg";

        uploader.upload(key, imageFile, 4, new ImageUploadListener(this));

        return null;
    }
}
