/*
 * Upload listener for the event cover that only logs outcomes; it never calls back into the task,
 * which fires its own listener separately.
 */
package com.evlarix.veri.api.request;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.storage.StorageClient;

/* 
  Callback used while asynchronously uploading new photo for event's cover.
 */
class PhotoUploadCallback implements StorageClient.UploadListener {
  final PhotoUploadTask task;
  PhotoUploadCallback(PhotoUploadTask task) { this.task = task; }

  /**
   * Retries are ignored: nothing is logged or forwarded.
   */
  @Override
  public void onRetry() { }

  @Override
  public void onError(String error) {
    AppLogger.logError("EditEventRequest", "exception uploading event photo: " +
      error);
  }

  @Override
  public void onSuccess() {
    AppLogger.logInfo("EditEventRequest",
      "Successfully updated event photo");
  }
}
