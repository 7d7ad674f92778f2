/*
 * On success it writes one info log entry under the view model's tag, recording that the server
 * accepted wifi_only=off.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.UserProfile;

/**
 * Handles the server's reply after wifi_only has been turned off.
 */
class WifiOffCallback extends Callback<UserProfile> {
    final PhotosFeedViewModel viewModel;

    /**
     * The view model is kept only for its tag when logging.
     */
    WifiOffCallback(PhotosFeedViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(UserProfile profile, Object... args) {
        AppLogger.logInfo(viewModel.tag, "successfully notified server that user wants wifi_only=off");
    }

    @Override
    public void onError(String message) {
    }
}
