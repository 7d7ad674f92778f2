/*
 * Stores the loaded events on the StartupController and then refreshes its UI, in that order so
 * the refresh sees the new list.
 */
package com.evlarix.veri;

import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;

import java.util.List;

class EventsLoadedCallback extends ListCallback {
    final StartupController presenter;

    EventsLoadedCallback(StartupController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResult(List<Event> events) {
        presenter.eventList = events;
        presenter.callbacks.refreshUi();
    }
}
