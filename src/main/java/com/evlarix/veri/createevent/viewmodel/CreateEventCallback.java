/*
 * Handles the server's reply to creating an event. On success it records a Create Event analytics
 * entry, keeps the returned event on the view model, uploads the image keyed by the new event id
 * and calls onEventSaved; on error it picks a message by error code. Both paths end by passing
 * false to loading.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.Utils;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

import java.io.File;

class CreateEventCallback extends Callback<Event> {
    final CreateEventViewModel2 viewModel;

    CreateEventCallback(CreateEventViewModel2 viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(Event event, Object[] extra) {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event");
        // The type name comes from the draft, not from the returned event.
        builder.putProperty("eventType", viewModel.draft.eventType.name);
        builder.putProperty("daysUntilEvent", Utils.getDaysUntilStart(event));
        builder.putProperty("eventLengthHours", Utils.getEventDurationHours(event));
        builder.putProperty("eventID", event.eventId);
        Analytics2.track(builder.build());

        viewModel.message.b("Event Saved!");
        viewModel.createdEvent = event;

        // The file is fetched from the provider once, and that same file is both given to
        // imageFile and uploaded, so the shown and uploaded images are the same file.
        File imageFile = viewModel.imageFileProvider.get();
        viewModel.imageFile.b(imageFile);

        // Uses createdEvent, set just above, so the upload key is the id from the server's reply.
        viewModel.serviceLocator.getStorageProvider().uploadEventImage(viewModel.serviceLocator.getSessionRepo(), imageFile, viewModel.createdEvent.eventId);
        viewModel.onEventSaved();

        viewModel.loading.b(false);
    }

    @Override
    public void onError(String msg) {
        // A case-insensitive match on HASH_ALREADY_TAKEN separates a taken event code from every
        // other failure.
        if (msg.equalsIgnoreCase("HASH_ALREADY_TAKEN")) {
            viewModel.message.b("This event code is already taken. Please navigate back and try a different one!");
        }
        else {
            viewModel.message.b("Oops! Something went wrong. Please try again later.");
        }

        viewModel.loading.b(false);
    }
}
