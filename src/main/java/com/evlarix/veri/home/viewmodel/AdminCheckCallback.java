/*
 * Receives a list of model events and passes message code 1 to the settings view model's messages
 * when any event reports isManager(), otherwise code 2.
 */
package com.evlarix.veri.home.viewmodel;

import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.viewmodel.Event;

import java.util.List;

class AdminCheckCallback extends ListCallback
{
    final SettingsViewModel viewModel;

    AdminCheckCallback(SettingsViewModel viewModel)
    {
        this.viewModel = viewModel;
    }
    @Override
    public void onResult(List<com.evlarix.veri.model.Event> result)
    {
        // Stays false for an empty list, so no events gives code 2; a null list throws in the
        // loop.
        boolean isAdmin = false;
        for (com.evlarix.veri.model.Event event : result)
            if (event.isManager())
                isAdmin = true;

        if (isAdmin)
            viewModel.messages.a(new Event<>(1));
        else
            viewModel.messages.a(new Event<>(2));
    }
}
