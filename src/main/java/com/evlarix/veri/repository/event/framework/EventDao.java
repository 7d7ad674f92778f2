/*
 * Declares the Event table operations as abstract methods for a subclass to implement, and adds
 * replaceAll, which clears every row and then inserts the given events; the delete must come first
 * or the new rows would be removed too.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.model.Event;

import java.util.List;

public abstract class EventDao {
  abstract LiveData<List<Event>> observeAll();

  abstract LiveData<Event> observeById(long eventId);

  abstract Event findById(long eventId);

  abstract void insert(Event event);

  abstract void insertAll(Event... events);

  abstract void deleteAll();

  void replaceAll(Event... events) {
    this.deleteAll();
    this.insertAll(events);
  }

  abstract List<Event> getAll();
}
