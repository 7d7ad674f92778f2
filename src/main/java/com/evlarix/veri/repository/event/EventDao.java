/*
 * Declares the event storage operations the repository calls: LiveData views of all events or of
 * one by id, a single insert, a bulk replace, a callback query and a direct lookup by id.
 */
package com.evlarix.veri.repository.event;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Event;

import java.util.List;

/**
 * Interface for database access on Event related operations.
 */
public interface EventDao {

    LiveData<List<Event>> observeEvents();

    LiveData<Event> observeEvent(long id);

    void insertEvent(Event event);

    void replaceEvents(List<Event> events);

    void queryEvents(EventListCallback callback);

    Event getEvent(long id);
}
