/*
 * Background task that uploads the event's cover through StorageClient under the name
 * "<eventId>.jpg", then fires its listener. The listener runs in onPostExecute on the main thread
 * whether or not a photo was set, and upload outcomes reach only PhotoUploadCallback's logging.
 */
package com.evlarix.veri.api.request;

import android.os.AsyncTask;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.misc.ArgsCallback;
import com.evlarix.veri.storage.StorageClient;

import java.io.File;

/*
  Uploads the event photo in the background.
 */
class PhotoUploadTask extends AsyncTask<Void, Void, Void> {
  final EditEventRequest.Builder builder;
  final File photo;
  final long eventId;
  final StorageClient uploader;
  final ArgsCallback listener;
  PhotoUploadTask(EditEventRequest.Builder builder, File photo, long eventId,
    StorageClient uploader, ArgsCallback listener) {
    this.builder = builder;
    this.photo = photo;
    this.eventId = eventId; 
    this.uploader = uploader;
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(Void... args) {
    // With no photo, the upload is skipped and only an info line is logged.
    if (photo != null) {
      String fileName = eventId + ".jpg";
      uploader.upload(fileName, builder.photo, 4,
        new PhotoUploadCallback(this));
    } else {
      AppLogger.logInfo("EditEventRequest",
        "skipping upload event photo, none set");
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void v) {
    super.onPostExecute(v);

    if (listener != null) {
      listener.onEvent();
    }
  }
}
