/*
 * Hands the loaded event list to ReconcileContactNamesTask.reconcileEvents, the step that follows
 * the load started by reconcile.
 */
package com.evlarix.veri.tasks;

import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;

import java.util.List;

class EventListCallback extends ListCallback {
    final ReconcileContactNamesTask owner;
    EventListCallback(ReconcileContactNamesTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(List<Event> result) {
        owner.reconcileEvents(result);
    }
}
