/*
 * Completes the view model's start-up once event types arrive. It clears the loading flag, builds
 * the ordered type options, fills the zone lists and status flags, resets hasChanges, and finally
 * calls loadEvent, which needs eventTypes in place. On error it clears the loading flag and posts
 * a message.
 */
package com.evlarix.veri.eventsettings.edit;

import com.evlarix.veri.Utils;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.EventTypesResponse;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.EventType;
import com.evlarix.veri.viewmodel.ListItem;

import java.util.Arrays;

class LoadSettingsCallback extends Callback<EventTypesResponse> {
    final EditEventSettingsViewModel viewModel;
    final Event event;
    LoadSettingsCallback(EditEventSettingsViewModel viewModel, Event event) {
        this.viewModel = viewModel;
        this.event = event;
    }
    @Override
    public void onSuccess(EventTypesResponse result, Object... args) {
        viewModel.getLoadingState().b(false);

        viewModel.eventTypes = result.eventTypes;
        // Each EventType.index is that option's position, so indexes must be distinct and within 0
        // to size − 1; a gap leaves a null entry, and an index out of range throws
        // ArrayIndexOutOfBoundsException.
        ListItem[] types = new ListItem[viewModel.eventTypes.size()];
        for (String key : viewModel.eventTypes.keySet()) {
            EventType eventType = viewModel.eventTypes.get(key);
            types[eventType.index] = new ListItem(eventType, key);
        }
        viewModel.startInPast.b(Utils.isEventInFuture(this.event));
        viewModel.eventOver.b(Utils.isEventNotEnded(this.event));
        viewModel.eventTypeOptions.b(Arrays.asList(types));
        viewModel.zoneNames.b(viewModel.timeZoneHelper.getPartialLabels());
        viewModel.zoneIds.b(viewModel.timeZoneHelper.getLabels());
        // Reset before loadEvent, which fills the draft without touching hasChanges.
        viewModel.hasChanges.b(false);

        viewModel.loadEvent(this.event);
    }
    @Override
    public void onError(String errorMessage) {
        // On failure the loading flag is cleared and a message is posted. The draft stays
        // unloaded.
        viewModel.getLoadingState().b(false);
        viewModel.postMessage("Error loading event types: " + errorMessage);
    }
}
