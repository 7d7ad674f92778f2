/*
 * Records the result of a video binary upload in the uploader's store, keyed by the task's key; a
 * retry signal changes nothing here.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.model.UploadTask;
import com.evlarix.veri.storage.StorageClient;

import java.util.Date;

class BinaryUploadCallback implements StorageClient.UploadListener {
    final VideoUploader uploader;
    final UploadTask upload;

    BinaryUploadCallback(VideoUploader videoUploader, UploadTask task) {
        this.uploader = videoUploader;
        this.upload = task;
    }

    @Override
    public void onSuccess() {
        AppLogger.logInfo(this.uploader.logTag, " binary upload completed on " + new Date(System.currentTimeMillis()).toString() + " for media: " + this.upload.key);
        this.uploader.store.markVideoUploadResult(this.upload.key, true, "", true);
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onError(String str) {
        // On error the result is marked failed, then the task is flagged as errored, not uploading
        // and still open to retry (shouldNotRetry false), and is written back with updateVideo.
        this.uploader.store.markVideoUploadResult(this.upload.key, false, str, false);
        AppLogger.logInfo(this.uploader.logTag, str);
        UploadTask task = this.upload;
        task.error = true;
        task.errorReason = str;
        task.shouldNotRetry = false;
        task.uploading = false;
        this.uploader.store.updateVideo(task);
    }
}
