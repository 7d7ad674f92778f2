/*
 * Ends a successful save. It clears the loading flag, sends the updated event from args[0] to
 * savedEvent, resets hasChanges and posts a confirmation, then passes the event to
 * eventSaver.configureAccount and asks EventsRepository to refresh.
 */
package com.evlarix.veri.eventsettings.edit;

import com.evlarix.veri.misc.ArgsCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.events.EventsRepository;

class SaveEventCallback extends ArgsCallback {
    final EditEventSettingsViewModel viewModel;
    SaveEventCallback(EditEventSettingsViewModel viewModel) {
        this.viewModel = viewModel;
    }
    @Override
    public void onEvent(Object... args) {
        viewModel.getLoadingState().b(false);
        // args[0] must be an Event; anything else makes the cast throw ClassCastException.
        Event updated = (Event) args[0];
        viewModel.savedEvent.b(new com.evlarix.veri.viewmodel.Event<>(updated));
        viewModel.hasChanges.b(false);
        viewModel.postMessage("Event Saved!");
        viewModel.eventSaver.configureAccount(updated, viewModel.serviceLocator.getUserRepo());
        EventsRepository.getInstance().refreshEvents();
    }
}
