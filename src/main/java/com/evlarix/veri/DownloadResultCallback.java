/*
 * Handles a downloaded user profile. On success it saves the account with the password passed as
 * the first extra argument, then uploads attribution with a RetryStartupAction as the follow-up.
 * Failure opens onboarding.
 */
package com.evlarix.veri;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.UserProfile;

class DownloadResultCallback extends Callback<UserProfile> {

    final StartupController controller;

    DownloadResultCallback(StartupController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(UserProfile object, Object... data) {
        // The caller must pass the password as data[0]: an empty array throws
        // ArrayIndexOutOfBoundsException, and a non-String value throws ClassCastException.
        String password = (String) data[0];
        controller.settings.saveAccount(object, password, false);
        controller.uploadAttribution(new RetryStartupAction(this));
    }

    @Override
    public void onError(String message) {
        controller.callbacks.openOnboarding(true);
    }
}
