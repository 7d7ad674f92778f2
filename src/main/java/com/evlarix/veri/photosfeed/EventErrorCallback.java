/*
 * Logs a failed event update, then refreshes the camera capture helper only when it holds no
 * capture yet.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.misc.ArgsCallback;

class EventErrorCallback extends ArgsCallback {
    final PhotosFeedActivity activity;

    EventErrorCallback(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object... args) {
        // Expects the error in args[0], so calling this with no arguments throws here.
        AppLogger.logError("PhotosFeedActivity", "error updating event: " + args[0]);
        if (this.activity.cameraCaptureHelper.getCapture() == null) {
            this.activity.cameraCaptureHelper.refresh();
        }
    }
}
