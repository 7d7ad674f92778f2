/*
 * Singleton front over an ApiService and an EventDao, where reads go to the DAO's LiveData. Asking
 * for the event list also queues a remote fetch on the executor, and its result replaces the
 * stored events, so observers see the new rows through that same LiveData.
 */
package com.evlarix.veri.repository.event;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.dto.EventsResponse;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Event;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

public class EventsRepository {

    final String TAG = "EventsRepository";

    // For Singleton instantiation
    private static EventsRepository instance;

    ApiService remoteService;
    EventDao eventDao;
    Executor executor;

    /**
     * Taken once in the constructor, so every getEvents call hands back the same LiveData
     * instance.
     */
    private final LiveData<List<Event>> events;

    private EventsRepository(ApiService remoteService, EventDao eventDao, Executor executor) {
        this.remoteService = remoteService;
        this.eventDao = eventDao;
        this.executor = executor;

        this.events = eventDao.observeEvents();
    }

    /**
     * Returns null until init has run; each later init call replaces the instance.
     */
    public static EventsRepository getInstance() {
        return instance;
    }

    public static void init(ApiService remoteService, EventDao eventDao, Executor executor) {
        instance = new EventsRepository(remoteService, eventDao, executor);
    }


    /**
     * Runs on the executor thread; when fetchEvents throws IOException the stack trace is printed
     * and the stored events stay as they were.
     */
    private void refreshEvents() {
        EventsResponse eventsResponse = null;

        try {
            eventsResponse = remoteService.fetchEvents();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (eventsResponse != null) {
            eventDao.replaceEvents(eventsResponse.events);
        }
    }

    public LiveData<Event> getEvent(long id) {
        return eventDao.observeEvent(id);
    }

    public void insertEvent(Event event) {
        eventDao.insertEvent(event);
    }

    public void queryEvents(EventListCallback callback) {
        eventDao.queryEvents(callback);
    }

    public LiveData<List<Event>> getEvents() {
        // The refresh is only queued here, so the caller gets the stored list at once and the
        // fetched rows arrive through it later.
        executor.execute(this::refreshEvents);
        return events;
    }
}
