/*
 * Handles the answer to the hash lookup started by checkEventCode. A null or empty result means no
 * event uses the entered code, so the draft takes it as typed and hasChanges is raised; any match
 * posts a message and sends suggestedCode to eventCodeError. A failed lookup only posts a generic
 * message.
 */
package com.evlarix.veri.eventsettings.edit;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

import java.util.List;

class EventCodeCallback extends Callback<List<Event>> {
    final EditEventSettingsViewModel viewModel;
    final String enteredCode;
    /**
     * The upper-case code held before the check.
     */
    final String suggestedCode;
    EventCodeCallback(EditEventSettingsViewModel viewModel, String enteredCode, String suggestedCode) {

        this.viewModel = viewModel;
        this.enteredCode = enteredCode;
        this.suggestedCode = suggestedCode;
    }
    @Override
    public void onError(String errorMessage) {
        viewModel.postMessage("Oops! Something went wrong. Please try again later.");
    }
    @Override
    public void onSuccess(List<Event> events, Object... args) {
        if (events == null || events.isEmpty()) {
            AppLogger.logInfo(viewModel.tag, "success getting event code available");
            // Stored as entered; submitEvent trims and lower-cases it when sending.
            viewModel.draft.eventCode = this.enteredCode;
            viewModel.hasChanges.b(true);
        } else {
            viewModel.postMessage("Sorry! That event code is already taken. Please try again.");
            viewModel.eventCodeError.b(new com.evlarix.veri.viewmodel.Event<>(suggestedCode));
        }
    }
}
