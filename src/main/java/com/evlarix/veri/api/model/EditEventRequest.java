/*
 * Builds and sends an event edit. The Builder copies every editable field from an existing Event,
 * and its setters overwrite single fields. submit first runs the photo upload as a background
 * task, then, in onPostExecute, calls ApiService.editEvent. The edited Event goes to the first
 * listener and the error message to the second.
 */
package com.evlarix.veri.api.model;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.misc.ResultListener;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;
import java.util.List;

// for editing an event
public class EditEventRequest {
  @SerializedName("id")
  public long id;

  @SerializedName("start_time")
  public long startTime;

  @SerializedName("end_time")
  public long endTime;

  @SerializedName("type")
  public String type;

  @SerializedName("name")
  public String name;

  @SerializedName("hash")
  public String hash;

  @SerializedName("time_zone")
  public String timeZone;

  @SerializedName("host_names")
  public List<String> hostNames;

  public static class Builder {
    EditEventRequest request;
    Event source;
    File photo;

    /**
     * The event must be non-null, since every field is read from it.
     */
    public Builder(Event event) {
      source = event;
      request = new EditEventRequest();
      request.startTime = event.startTime;
      request.endTime = event.endTime;
      request.hash = event.hash;
      // Assigns the same List object, not a copy, so later changes to either list show in both.
      request.hostNames = event.hostNames;
      request.id = event.id;
      request.timeZone = event.timeZone;
      request.name = event.name;
      request.type = event.type;
    }

    /**
     * The upload's own callbacks only log, so a failed upload, as reported through them, or a
     * skipped photo still leads to callback.onResult with no arguments.
     */
    private void uploadPhoto(final CloudStorage storage, final File file, final long id, final ResultListener callback) {
      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          if (file != null) {
            // The storage key is the event id plus ".jpg"; for example, id 42 gives "42.jpg".
            final String key = id + ".jpg";
            storage.upload(key, photo, 4, new CloudStorage.UploadCallback() {
              @Override
              public void onSuccess() {
                VeriLog.logInfo("EditEventRequest", "Successfully updated event photo");
              }

              @Override
              public void onError(String message) {
                VeriLog.logError("EditEventRequest", "exception uploading event photo: " + message);
              }

              @Override
              public void onRetry() {
              }
            });
          } else {
            VeriLog.logInfo("EditEventRequest", "skipping upload event photo, none set");
          }
          return null;
        }

        // AsyncTask runs this on the main thread after doInBackground returns, so the listener,
        // and through submit the editEvent call, start there.
        @Override
        protected void onPostExecute(Void aVoid) {
          super.onPostExecute(aVoid);
          if (callback != null) {
            callback.onResult();
          }
        }
      };
      // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
      // waiting on the default serial executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Each setter changes only the pending request and returns this for chaining; nothing is sent
     * until submit.
     */
    public Builder setStartTime(long time) {
      request.startTime = time;
      return this;
    }

    /**
     * A null photo, the default, makes the upload step log and skip.
     */
    public Builder setPhoto(File photoFile) {
      photo = photoFile;
      return this;
    }

    public Builder setTimeZone(String timeZone) {
      request.timeZone = timeZone;
      return this;
    }

    public Builder setHostNames(List<String> hostNames) {
      request.hostNames = hostNames;
      return this;
    }

    /**
     * Either listener may be null; the request is not reset, so calling submit again sends it
     * again.
     */
    public void submit(final CloudStorage storage, final ApiService api, final ResultListener callback, final ResultListener callback2) {
      uploadPhoto(storage, photo, request.id, new ResultListener() {
        @Override
        public void onResult(Object... params) {
          api.editEvent(request, new com.evlarix.veri.api.Callback<Event>() {
            @Override
            public void onSuccess(Event result, Object... args) {
              if (callback != null) {
                callback.onResult(result);
              }
            }

            @Override
            public void onError(String error) {
              if (callback2 != null) {
                callback2.onResult(error);
              }
            }
          });
        }
      });
    }

    public Builder setEndTime(long time) {
      request.endTime = time;
      return this;
    }

    public Builder setType(String type) {
      request.type = type;
      return this;
    }

    public Builder setName(String name) {
      request.name = name;
      return this;
    }

    public Builder setHash(String hash) {
      request.hash = hash;
      return this;
    }


  }
}
