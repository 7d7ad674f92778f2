/*
 * Ends a failed save: it clears the loading flag and posts the message, which it expects as a
 * String in args[0].
 */
package com.evlarix.veri.eventsettings.edit;

import com.evlarix.veri.misc.ArgsCallback;

class SaveErrorCallback extends ArgsCallback {
    final EditEventSettingsViewModel viewModel;
    SaveErrorCallback(EditEventSettingsViewModel viewModel) {
        this.viewModel = viewModel;
    }
    @Override
    public void onEvent(Object... args) {
        viewModel.getLoadingState().b(false);
        String errorMessage = (String) args[0];
        viewModel.postMessage("Error saving event: " + errorMessage);
    }
}
