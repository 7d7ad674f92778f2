/*
 * Receives the storage client's upload outcome for an EventImageUploadTask and logs success or the
 * error text, both at info level, under that task's tag; retries do nothing.
 */
package com.evlarix.veri.createevent;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.storage.StorageClient;

class ImageUploadListener implements StorageClient.UploadListener {
    final EventImageUploadTask uploadTask;

    ImageUploadListener(EventImageUploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public void onSuccess() {
        AppLogger.logInfo(uploadTask.tag, "successfully uploaded event image to s3");
    }

    @Override
    public void onError(String msg) {
        AppLogger.logInfo(uploadTask.tag, "exception uploading event image: " + msg);
    }

    @Override
    public void onRetry() {

    }
}
