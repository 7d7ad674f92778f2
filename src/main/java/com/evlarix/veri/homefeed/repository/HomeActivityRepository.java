/*
 * Wraps ApiService calls for the home feed and reports each outcome through LiveData holding a
 * TaggedValue. Code 1 means success and code 2 means failure, and a no-argument TaggedValue is set
 * first while the request is pending. Event lists and single events are read from the
 * EventsRepository singleton, and an accepted invite is written back into it. The only shared
 * state is one notification-count LiveData, which observeNotificationCount refills and
 * clearNotificationCount zeroes.
 */
package com.evlarix.veri.homefeed.repository;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.CountResponse;
import com.evlarix.veri.api.model.EventAcceptance;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.TaggedValue;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.util.List;

public class HomeActivityRepository {

  final String tag = "HomeActivityRepository";
  AppComponents appComponent;
  ApiService eventService;
  PhotoUploadDatabase uploader;
  /**
   * Shared by observeNotificationCount and clearNotificationCount, so every caller of
   * observeNotificationCount gets this same instance.
   */
  final MutableLiveData<TaggedValue<Integer>> notificationCount = new MutableLiveData<>();

  public HomeActivityRepository(AppComponents appContext, PhotoUploadDatabase uploader) {
    this.appComponent = appContext;
    this.uploader = uploader;
    eventService = appContext.getDataRepo();
  }


  public LiveData<List<Event>> getEvents() {
    return EventsRepository.getInstance().getEvents();
  }

  public LiveData<Event> getEvent(long id) {
    return EventsRepository.getInstance().getEvent(id);
  }

  /**
   * Sends accepted = 1 for the event's id. On success the returned event is inserted into
   * EventsRepository on a background thread, and only after that insert is it posted with code 1.
   */
  public LiveData<TaggedValue<Event>> acceptInvite(Event event) {
    final MutableLiveData<TaggedValue<Event>> result = new MutableLiveData<>();
    result.setValue(new TaggedValue<>());
    EventAcceptance acceptance = new EventAcceptance();
    acceptance.accepted = 1;
    acceptance.eventId = event.id;
    eventService.acceptInvite(acceptance, new Callback<Event>() {

      @Override
      public void onSuccess(Event event, Object... args) {
        // postValue rather than setValue is required because this block runs off the main thread.
        AsyncTask.execute(() -> {
          EventsRepository.getInstance().insertEvent(event);
          result.postValue(new TaggedValue<>(1, event, null));
        });
      }

      @Override
      public void onError(String err) {
        VeriLog.logError(tag, "error accepting invite: " + err);
        // The raw error text only goes to the log; observers get a fixed message instead.
        result.setValue(new TaggedValue<>(2, null, "Oops! Something went wrong. Please try again later."));
      }
    });
    return result;
  }

  /**
   * Each call resets the shared value to pending and starts a new request. The count arrives as
   * code 1, or as code 2 carrying the raw error text.
   */
  public LiveData<TaggedValue<Integer>> observeNotificationCount() {
    notificationCount.setValue(new TaggedValue<>());
    eventService.getNotificationCount(new Callback<CountResponse>() {
      @Override
      public void onSuccess(CountResponse response, Object... args) {
        VeriLog.logInfo(tag, "Number of new notifications: " + response.count);
        notificationCount.setValue(new TaggedValue<>(1, response.count, null));
      }

      @Override
      public void onError(String err) {
        VeriLog.logInfo(tag, "Error: " + err);
        notificationCount.setValue(new TaggedValue<>(2, null, err));
      }
    });
    return notificationCount;
  }

  public boolean isUploading(long eventId) {
    return uploader.hasActiveShareSession(eventId);
  }

  /**
   * Reuses the accept endpoint with accepted = 2. Only an error is written to result, as code 2
   * with the raw error text; on success EventsRepository is asked for its events instead.
   */
  public LiveData<TaggedValue<Void>> ignoreInvite(long eventId) {
    final MutableLiveData<TaggedValue<Void>> result = new MutableLiveData<>();
    result.setValue(new TaggedValue<>());
    EventAcceptance acceptance = new EventAcceptance();
    acceptance.eventId = eventId;
    acceptance.accepted = 2;
    eventService.acceptInvite(acceptance, new Callback<Event>() {
      @Override
      public void onSuccess(Event t, Object... args) {
        EventsRepository.getInstance().getEvents();
      }

      @Override
      public void onError(String err) {
        VeriLog.logError(tag, "error ignoring event: " + err);
        result.setValue(new TaggedValue<>(2, null, err));
      }
    });
    return result;
  }

  public void clearNotificationCount() {
    // The count is zeroed locally before the server call, so observers see 0 whatever the
    // request's outcome.
    notificationCount.setValue(new TaggedValue<>(1, 0, null));
    eventService.clearNotificationCount(new Callback<Void>() {

      @Override
      public void onSuccess(Void t, Object... args) {
        VeriLog.logInfo(tag, "success deleting notification count");
      }

      @Override
      public void onError(String err) {

      }
    });
  }

  /**
   * Asks the server directly rather than EventsRepository, and does not store the returned event
   * anywhere.
   */
  public LiveData<TaggedValue<Event>> getHostedEvent(long eventId) {
    final MutableLiveData<TaggedValue<Event>> result = new MutableLiveData<>();
    result.setValue(new TaggedValue<>());
    eventService.getEvent(eventId, new Callback<Event>() {

      @Override
      public void onSuccess(Event event, Object... args) {
        result.setValue(new TaggedValue<>(1, event, null));
      }

      @Override
      public void onError(String err) {
        result.setValue(new TaggedValue<>(2, null, "Oops! Something went wrong. Please try again later."));
        VeriLog.logError(tag, "error getting event info as host: " + err);
      }
    });
    return result;
  }
}
