/*
 * Receives the result of an event lookup: a returned event opens the event editor through the
 * controller's callbacks, and any error sends startup back to its start route.
 */
package com.evlarix.veri;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

class AccountResultCallback extends Callback<Event> {

    final StartupController controller;

    AccountResultCallback(StartupController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(Event object, Object... data) {
        controller.callbacks.openEventEditor(object);
    }

    @Override
    public void onError(String message) {
        // The error message is dropped here.
        controller.routeToStart();
    }
}
