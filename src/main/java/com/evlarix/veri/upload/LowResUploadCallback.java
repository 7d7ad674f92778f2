/*
 * Continues the video pipeline after the transcoded low-resolution copy is uploaded. On success it
 * completes the asset through the worker, stores a new UploadTask for the same file and enqueues
 * FullResVideoUploadWorker. Retry and error reschedule the worker as other asset uploads do.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.model.UploadTask;
import com.evlarix.veri.storage.StorageClient;

class LowResUploadCallback implements StorageClient.UploadListener {
    final TranscodeSuccessCallback owner;

    LowResUploadCallback(TranscodeSuccessCallback transcodeSuccessCallback) {
        this.owner = transcodeSuccessCallback;
    }

    @Override
    public void onSuccess() {
        owner.worker.onBinaryUploadCompleted(
                owner.worker.mediaDatabase,
                owner.upload.assetType,
                owner.upload.url,
                owner.upload.s3Key,
                owner.extraOptions,
                owner.worker.eventTitle);
        AppLogger.logInfo("AssetUploaderWorker", "----- Low res video uploaded, uploading Hi res video for:" + owner.upload.url);

        // enqueue full res upload
        PhotoUpload video = owner.upload;
        // The task carries the url, capture date and uuid, and it is saved before the worker is
        // enqueued, so it is already stored when the full-resolution work is requested.
        UploadTask task = new UploadTask(video.url, video.dateTaken, video.uuid);
        owner.worker.mediaDatabase.saveVideo(task);
        FullResVideoUploadWorker.enqueue();
    }

    @Override
    public void onRetry() {
        owner.worker.scheduleFutureRun(owner.worker.retryDelay);
    }

    @Override
    public void onError(String str) {
        // On error no full-resolution task is queued; only the failure is recorded and the worker
        // rescheduled.
        owner.worker.mediaDatabase.markPhotoUploadResult(owner.upload.url, false, str);
        AppLogger.logInfo("AssetUploaderWorker", "scheduling future upload for general exception");
        owner.worker.scheduleFutureRun(owner.worker.errorRetryDelay);
    }
}
