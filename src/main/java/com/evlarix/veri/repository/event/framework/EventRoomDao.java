/*
 * Table access for Event rows used by EventRoomDatabase; only replaceEvents has a body, built from
 * the abstract deleteAllEvents and insertEvents.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.model.Event;

import java.util.List;

public abstract class EventRoomDao {

    abstract List<Event> getEvents();

    abstract LiveData<Event> observeEvent(long id);

    abstract Event getEvent(long id);

    abstract LiveData<List<Event>> observeEvents();

    abstract void deleteAllEvents();

    // Clears the table, then inserts the given events
    void replaceEvents(Event... events) {
        // Deleting first drops rows missing from the new set; an empty array leaves the table
        // empty.
        deleteAllEvents();
        insertEvents(events);
    }

    abstract void insertEvents(Event... events);

    abstract void insertEvent(Event event);
}
