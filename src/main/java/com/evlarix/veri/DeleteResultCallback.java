/*
 * Handles the result of a delete request made by DeleteDownloadAction and reaches the controller
 * through that action. Success opens the delete-account screen; failure shows an API error and
 * then returns to start.
 */
package com.evlarix.veri;

import com.evlarix.veri.api.Callback;

class DeleteResultCallback extends Callback<Void> {

    final DeleteDownloadAction action;

    DeleteResultCallback(DeleteDownloadAction action) {
        this.action = action;
    }

    @Override
    public void onError(String message) {
        action.controller.callbacks.showApiError();
        action.controller.routeToStart();
    }

    @Override
    public void onSuccess(Void object, Object... data) {
        action.controller.callbacks.openDeleteAccount();
    }
}
