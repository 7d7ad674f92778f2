/*
 * Receives the event types from the server. It sets the "wedding" entry as the current type with
 * setEventType, gives the whole map to eventTypes, then wraps selectedType's current value in an
 * Event for typeSelectedEvent. An error is only logged. Both paths pass false to loading.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.EventTypesResponse;
import com.evlarix.veri.model.EventType;
import com.evlarix.veri.viewmodel.Event;

import java.util.Map;

class EventTypesCallback extends Callback<EventTypesResponse> {
    final CreateEventViewModel2 viewModel;

    EventTypesCallback(CreateEventViewModel2 viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(EventTypesResponse data, Object[] extra) {
        EventType eventType = data.eventTypes.get("wedding");

        Map<String, EventType> eventTypes = data.eventTypes;
        viewModel.setEventType(eventType, null);
        viewModel.eventTypes.b(eventTypes);
        viewModel.typeSelectedEvent.b(new Event<>(viewModel.selectedType.a()));
        viewModel.loading.b(false);
    }

    @Override
    public void onError(String error) {
        AppLogger.logError("CreateEventViewModel", "error loading event types: " + error);
        viewModel.loading.b(false);
    }
}
