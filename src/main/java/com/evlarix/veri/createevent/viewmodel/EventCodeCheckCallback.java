/*
 * Handles the server's reply to looking up an event code: a null or empty list of matching events
 * means the code is free. Both outcomes pass false to hashState's loading and a StatusMessage to
 * its status; only the free case sets codeAvailable, and an error also sends a server-error text
 * to message.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

import java.util.List;

class EventCodeCheckCallback extends Callback<List<Event>> {
    final CreateEventViewModel2 viewModel;

    EventCodeCheckCallback(CreateEventViewModel2 viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onError(String msg) {
        viewModel.hashState.loading().b(false);
        viewModel.hashState.status().b(new StatusMessage(false, "Oops! This event code is not available."));
        viewModel.message.b("Error contacting server, please try again later.");
    }

    @Override
    public void onSuccess(List<Event> data, Object[] extra) {
        viewModel.hashState.loading().b(false);
        List<Event> events = data;

        // Any match at all means the code is taken; codeAvailable is left unchanged in that case.
        if (events == null || events.isEmpty()) {
            viewModel.codeAvailable = true;
            viewModel.hashState.status().b(new StatusMessage(true, "Your Invite Code Is Available"));
        }
        else {
            viewModel.hashState.status().b(new StatusMessage(false, "Oops! This event code is not available."));
        }
    }
}
