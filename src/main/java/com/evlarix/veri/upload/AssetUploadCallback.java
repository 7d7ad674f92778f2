/*
 * Relays the outcome of one asset upload back to AssetUploaderWorker. Success passes the upload's
 * type, url and storage key, plus the shared list, to onBinaryUploadCompleted. A retry reschedules
 * the worker after retryDelay, and an error reschedules it after errorRetryDelay.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.storage.StorageClient;

import java.util.List;

class AssetUploadCallback implements StorageClient.UploadListener {
    final AssetUploaderWorker worker;
    final PhotoUpload upload;
    final List uploads;

    AssetUploadCallback(AssetUploaderWorker worker, PhotoUpload photoUpload, List list) {
        this.worker = worker;
        this.upload = photoUpload;
        this.uploads = list;
    }

    @Override
    public void onSuccess() {
        UploadDatabase database = worker.mediaDatabase;
        worker.onBinaryUploadCompleted(database, upload.assetType, upload.url, upload.s3Key, uploads, worker.eventTitle);
    }

    @Override
    public void onRetry() {
        worker.scheduleFutureRun(worker.retryDelay);
    }

    @Override
    public void onError(String message) {
        // The failure is written against the upload's url before rescheduling, so the stored row
        // carries the message.
        worker.mediaDatabase.markPhotoUploadResult(upload.url, false, message);
        AppLogger.logInfo("AssetUploaderWorker", "scheduling future upload for general exception");
        worker.scheduleFutureRun(worker.errorRetryDelay);
    }
}
