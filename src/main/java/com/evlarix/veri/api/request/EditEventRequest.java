/*
 * Gson-mapped body for editing an event, built from an existing Event through the nested Builder.
 * The Builder copies the event's fields into a request, lets setters overwrite them and holds an
 * optional cover photo outside the body. execute starts a PhotoUploadTask on the thread pool; when
 * that task finishes, its listener, an EventRequestTask, sends the request through
 * ApiService.editEvent and passes the returned Event or error message to the given listeners.
 */
package com.evlarix.veri.api.request;

import android.os.AsyncTask;

import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.misc.ArgsCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.StorageClient;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public class EditEventRequest {
  @SerializedName("start_time")
  public long startTime;

  @SerializedName("end_time")
  public long endTime;

  @SerializedName("time_zone")
  public String timeZone;

  @SerializedName("name")
  public String name;

  @SerializedName("type")
  public String type;

  @SerializedName("hash")
  public String hash;

  @SerializedName("host_names")
  public List<String> hostNames;

  @SerializedName("id")
  public long id;

  /*
    Builder for update-able event request to server.
   */
  public static class Builder {
    /**
     * Left package-private because EventRequestTask reads request and PhotoUploadTask reads photo
     * directly.
     */
    EditEventRequest request;
    Event source;
    File photo; 
    public Builder(Event source) {
      request = new EditEventRequest();
      this.source = source;
      this.request.id = source.eventId;
      this.request.startTime = source.startTime;
      this.request.endTime = source.endTime;
      this.request.timeZone = source.timeZone;
      this.request.hash = source.hash;
      // Assigns the event's own list, so later changes to either list show in the other.
      this.request.hostNames = source.hostNames;
      this.request.name = source.eventName;
      this.request.type = source.type;
    }

    public Builder setStartTime(long startTime) {
      this.request.startTime = startTime;
      return this;
    }

    public Builder setEndTime(long endTime) {
      this.request.endTime = endTime;
      return this;
    }

    public Builder setType(String type) {
      this.request.type = type;
      return this;
    }

    public Builder setTimeZone(String timeZone) {
      this.request.timeZone = timeZone;
      return this;
    }

    public Builder setName(String name) {
      this.request.name = name;
      return this;
    }

    public Builder setHash(String hash) {
      this.request.hash = hash;
      return this;
    }

    /**
     * Not part of the request body; when null, the upload task only logs and skips the upload.
     */
    public Builder setPhoto(File photo) {
      this.photo = photo;
      return this;
    }

    public Builder setHostNames(List<String> hostNames) {
      this.request.hostNames = hostNames;
      return this;
    }

    /*
      Uploads photo in background, if any, then triggers a callback once
      complete.
     */
    private void uploadPhoto(StorageClient uploader, File photo, long eventId,
      ArgsCallback cb) {
      new PhotoUploadTask(this, photo, eventId, uploader,
        cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void execute(StorageClient uploader, ApiService api,
      ArgsCallback successListener, ArgsCallback errorListener) {
      // The edit call is chained behind the upload task, so it is sent after doInBackground
      // returns, whatever the upload reports; the photo's file name comes from request.id.
      uploadPhoto(uploader, photo, request.id,
        new EventRequestTask(this, api, successListener, errorListener));
    }
  }
}
