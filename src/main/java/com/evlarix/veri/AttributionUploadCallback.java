/*
 * Handles the result of uploading attribution data for an existing account. On success and on
 * failure alike, it logs the outcome, clears the stored attribution and then fires the supplied
 * follow-up callback.
 */
package com.evlarix.veri;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.misc.ArgsCallback;

class AttributionUploadCallback extends Callback<Void> {

    final StartupController controller;
    final ArgsCallback callback;

    AttributionUploadCallback(StartupController controller, ArgsCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onError(String message) {
        AppLogger.logError("StartupController", "error sending attribution, " + message);
        // Cleared on failure too, so the saved attribution is dropped instead of being kept for
        // another attempt.
        controller.settings.setAttribution(null);
        callback.onEvent();
    }

    @Override
    public void onSuccess(Void object, Object... data) {
        AppLogger.logInfo("StartupController", "successfully uploaded attribution info for existing account, clearing locally");
        controller.settings.setAttribution(null);
        callback.onEvent();
    }
}
