/*
 * Handles the notification save started by syncNotifications: success passes code 13 to messages,
 * and failure passes code 4.
 */
package com.evlarix.veri.home.viewmodel;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.viewmodel.Event;

class SaveCallback extends Callback<Void>
{
    final SettingsViewModel viewModel;

    SaveCallback(SettingsViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(Void result, Object... data)
    {
        viewModel.messages.b(new Event(13));
    }

    @Override
    public void onError(String error)
    {
        // Gives back the true value that syncNotifications passed as false before sending; success
        // leaves it false.
        viewModel.notifyEnabled.b(true);
        viewModel.messages.b(new Event(4));
    }
}
