/*
 * Handles the reply to saving the user profile: success stores the returned profile through the
 * user repo and calls onProfileSaved without touching loading here. Failure passes false to
 * loading and sends a generic error text to message.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.UserProfile;

class SaveEventCallback extends Callback<UserProfile> {
    final CreateEventViewModel2 viewModel;

    SaveEventCallback(CreateEventViewModel2 viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(UserProfile user, Object[] extra) {
        viewModel.serviceLocator.getUserRepo().saveProfile(user, null, false);
        viewModel.onProfileSaved();
    }

    @Override
    public void onError(String error) {
        viewModel.loading.b(false);
        viewModel.message.b("Oops! Something went wrong. Please try again later.");
    }
}
