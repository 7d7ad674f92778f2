package com.evlarix.veri.upload;

import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Stats;

import java.util.List;

/**
 * This class synchronizes local upload state with remote events.
 * Shares are cleared if they don't exist in the remote list.
 */
class StaleUploadCleaner extends ListCallback {
    final UploadDatabase store;

    StaleUploadCleaner(UploadDatabase database) {
        this.store = database;
    }

    public void onResult(List<Event> list) {
        // based on the current list of events - delete uploads (stats) that don't exist in
        // this list any more
        boolean found;
        // Events are matched by comparing stat.updatedAt with event.eventId. An empty list deletes
        // every share session.
        for (Stats stat : store.getShareSessions()) {
            found = false;
            for (Event event : list) {
                if (stat.updatedAt == event.eventId) {
                    found = true;
                }
            }
            if (!found) {
                // delete share sessions of an event that is no longer listed
                store.deleteShareSessions(stat.updatedAt);
            }
        }
    }
}
