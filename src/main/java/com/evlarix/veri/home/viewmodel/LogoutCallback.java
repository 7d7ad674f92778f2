/*
 * Handles the result of a logout request made by SettingsViewModel: success logs, clears the
 * stored user and passes message code 5, while an error passes code 4.
 */
package com.evlarix.veri.home.viewmodel;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.viewmodel.Event;

class LogoutCallback extends Callback<Void>
{
    final SettingsViewModel viewModel;

    LogoutCallback(SettingsViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(Void result, Object... data)
    {
        AppLogger.logInfo("SettingsViewModel", "successfully logged user out");
        viewModel.appContainer.getUserRepo().clearUser();
        viewModel.messages.b(new Event(5));
    }

    @Override
    public void onError(String error)
    {
        // The stored user is left untouched on error.
        viewModel.messages.b(new Event(4));
    }
}
