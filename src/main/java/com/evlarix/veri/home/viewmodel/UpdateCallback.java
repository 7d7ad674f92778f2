/*
 * Handles the profile update sent by saveSettings: success stores the returned profile and passes
 * codes 17 and then 16, plus 18 when the returned wifiOnly flag differs from the value captured
 * before the request.
 */
package com.evlarix.veri.home.viewmodel;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.UserProfile;
import com.evlarix.veri.viewmodel.Event;

class UpdateCallback extends Callback<UserProfile>
{
    final SettingsViewModel viewModel;
    final boolean expectedOwner;

    UpdateCallback(SettingsViewModel viewModel, boolean expectedOwner)
    {
        this.viewModel = viewModel;
        this.expectedOwner = expectedOwner;
    }

    @Override
    public void onSuccess(UserProfile result, Object... data)
    {
        viewModel.appContainer.getUserRepo().updateUserProfile(result, null, false);
        viewModel.messages.b(new Event(17));
        viewModel.messages.b(new Event(16));
        if (result.wifiOnly != expectedOwner)
            viewModel.messages.b(new Event(18));
    }

    @Override
    public void onError(String error)
    {
        // On failure savingInProgress gets true again and the error text goes to errorMessage.
        viewModel.savingInProgress.b(true);
        viewModel.errorMessage.b(error);
    }
}
