/*
 * Flips the shared AppState from foreground to background only if it is still paused when this
 * runs, then calls onBackground on each listener, logging any listener's exception so the
 * remaining listeners still run; otherwise it just logs that the app is still foreground.
 */
package com.evlarix.veri.misc;

import android.util.Log;

import com.evlarix.veri.AppLogger;

class BackgroundNotifier implements Runnable {
    final AppState owner;

    BackgroundNotifier(AppState owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.foreground && owner.paused) {
            owner.foreground = false;
            AppLogger.logInfo(AppState.TAG, "went background");
            for (AppState.Listener l : owner.listeners) {
                try {
                    l.onBackground();
                } catch (Exception e) {
                    Log.e(AppState.TAG, "Listener threw exception!", e);
                }
            }
        } else {
            AppLogger.logInfo(AppState.TAG, "still foreground");
        }
    }
}
