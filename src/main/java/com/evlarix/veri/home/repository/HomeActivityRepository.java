/*
 * Wraps the API service and the local stores that the home screen uses. Each server call becomes a
 * LiveData of Resource, which a callback class in this package fills in. Accepting and ignoring an
 * invite go to the same endpoint and differ only in the accepted value sent, 1 or 2. The
 * notification count is the one long-lived LiveData: getNotificationCount resets it and starts a
 * fetch, NotificationCountCallback writes the reply into it, and clearNotificationCount sets it to
 * zero before calling the server. Event lists and single events come straight from the shared
 * EventsRepository.
 */
package com.evlarix.veri.home.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.request.AcceptInviteRequest;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.result.events.EventsRepository;
import com.evlarix.veri.upload.UploadDatabase;

import java.util.List;

public class HomeActivityRepository {

    /**
     * The callback classes also read this tag through their repository reference.
     */
    final String tag = "HomeActivityRepository";

    ServiceLocator appComponent;
    UploadDatabase uploadRepository;
    ApiService eventService;
    final MutableLiveData<Resource<Integer>> notificationCountLiveData = new MutableLiveData<>();

    public HomeActivityRepository(final ServiceLocator appComponent,
        final UploadDatabase uploadRepository) {
        this.appComponent = appComponent;
        this.uploadRepository = uploadRepository;
        eventService = appComponent.getDbRepo();
    }

    public LiveData<Event> getEvent(long eventId) {
        EventsRepository eventsRepository = EventsRepository.getInstance();
        return eventsRepository.getEvent(eventId);
    }

    public LiveData<Resource<Event>> acceptInvite(final Event event) {
        // Each call gets a new LiveData seeded with an empty Resource, so every caller observes
        // only its own request.
        final MutableLiveData resource = new MutableLiveData<>();
        resource.setValue(new Resource());

        AcceptInviteRequest acceptInviteRequest = new AcceptInviteRequest();
        acceptInviteRequest.accepted = 1;
        acceptInviteRequest.eventId = event.eventId;
        eventService.acceptInvite(acceptInviteRequest, new AcceptInviteCallback(this, resource));
        return resource;
    }

    public void clearNotificationCount() {
        // Zero is published before the server call, and DeleteNotificationCallback never writes
        // here, so zero stays shown even if the call fails.
        notificationCountLiveData.setValue(new Resource<Integer>(1, 0, null));
        eventService.clearCache(new DeleteNotificationCallback(this));
    }

    public LiveData<List<Event>> getEvents() {
        EventsRepository eventsRepository = EventsRepository.getInstance();
        return eventsRepository.refreshEvents();
    }

    public LiveData<Resource<Event>> getEventInfo(long eventId) {
        final MutableLiveData resource = new MutableLiveData<>();
        resource.setValue(new Resource());
        eventService.getEventWithHosts(eventId, new EventInfoCallback(this, resource));
        return resource;
    }

    public LiveData<Resource<Integer>> getNotificationCount() {
        // The old value is replaced with an empty Resource until NotificationCountCallback writes
        // the reply.
        notificationCountLiveData.setValue(new Resource<Integer>());
        eventService.getSettings(new NotificationCountCallback(this));
        return notificationCountLiveData;
    }

    public boolean hasPendingUpload(long eventId) {
        return uploadRepository.isSharing(eventId);
    }

    public LiveData<Resource<Void>> ignoreEvent(final long eventId) {

        final MutableLiveData resource = new MutableLiveData<>();
        resource.setValue(new Resource<Void>());

        // Uses the same request type and endpoint as acceptInvite, but with accepted set to 2.
        AcceptInviteRequest request = new AcceptInviteRequest();
        request.eventId = eventId;
        request.accepted = 2;
        final IgnoreEventCallback callback = new IgnoreEventCallback(this, resource);
        eventService.acceptInvite(request, callback);

        return resource;
    }

}
