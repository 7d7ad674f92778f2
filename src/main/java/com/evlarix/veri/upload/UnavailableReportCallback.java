/*
 * Handles the server's reply to a report that a video is unavailable. Success only logs the task's
 * uuid and key, and an error is ignored, so neither outcome changes the task or the store.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.UploadTask;

class UnavailableReportCallback extends Callback<Void> {
    final VideoUploader uploader;
    final UploadTask upload;

    UnavailableReportCallback(VideoUploader videoUploader, UploadTask task) {
        this.uploader = videoUploader;
        this.upload = task;
    }

    @Override
    public void onSuccess(Void voidR, Object... objArr) {
        AppLogger.logInfo(this.uploader.logTag, "successfully informed server video unavailable: " + this.upload.uuid + ", path: " + this.upload.key);
    }

    @Override
    public void onError(String str) {
    }
}
