/*
 * Adapts the Room database to the EventDao interface by forwarding each call to the EventRoomDao
 * from getEventDao. Along the way it turns a list into an array for replaceEvents and moves
 * queryEvents off the calling thread.
 */
package com.evlarix.veri.repository.event.framework;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventDao;

import java.util.ArrayList;
import java.util.List;

public abstract class EventRoomDatabase extends RoomDatabase implements EventDao {

    public abstract EventRoomDao getEventDao();

    /**
     * A null result from getEvents is passed on as a new empty list, so the callback never
     * receives null.
     */
    private void deliverEvents(EventListCallback callback) {
        List<Event> events = getEventDao().getEvents();
        callback.onEventsLoaded(events == null ? new ArrayList<Event>() : events);
    }

    @Override
    public LiveData<List<Event>> observeEvents() {
        return getEventDao().observeEvents();
    }

    @Override
    public LiveData<Event> observeEvent(long id) {
        return getEventDao().observeEvent(id);
    }

    @Override
    public void insertEvent(Event event) {
        getEventDao().insertEvent(event);
    }

    @Override
    public void queryEvents(EventListCallback callback) {
        // Runs deliverEvents on AsyncTask's shared executor, so the callback fires on that
        // background thread, not the caller's.
        AsyncTask.execute(() -> this.deliverEvents(callback));
    }

    @Override
    public void replaceEvents(List<Event> events) {
        // Sized to the list, so a list of three events becomes a three-element varargs array; a
        // null list throws NullPointerException at events.size().
        this.getEventDao().replaceEvents(events.toArray(new Event[events.size()]));
    }

    @Override
    public Event getEvent(long id) {
        return this.getEventDao().getEvent(id);
    }
}
