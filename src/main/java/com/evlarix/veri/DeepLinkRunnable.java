/*
 * Reads StartActivity's launching intent and passes its data URI parts, the force-reset extra and
 * the from_notification flag to the startup controller's handleRoute. The whole intent, its extras
 * and its data URI are logged first.
 */
package com.evlarix.veri;

import android.net.Uri;
import android.os.Bundle;

class DeepLinkRunnable implements Runnable {
    final StartActivity activity;

    DeepLinkRunnable(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Bundle extras = activity.getIntent().getExtras();
        AppLogger.logInfo(activity.tag, "intent: " + activity.getIntent() + "\nextras: " + extras + "\ndata (uri): "
                + activity.getIntent().getData());
        String host = null;
        String scheme = null;
        String path = null;
        String data = null;
        final Uri uri = activity.getIntent().getData();
        if (uri != null) {
            host = uri.getHost();
            scheme = uri.getScheme();
            path = uri.getPath();
            data = uri.getLastPathSegment();
        }
        final boolean forceReset = activity.getIntent().getBooleanExtra(StartActivity.FORCE_RESET_KEY, false);
        if (forceReset) {
            // Removed once read, so a later run on the same intent does not report a forced reset
            // again.
            activity.getIntent().removeExtra(StartActivity.FORCE_RESET_KEY);
        }
        final boolean fromNotification = activity.getIntent().getBooleanExtra("from_notification", false);
        activity.startupController.handleRoute(host, scheme, path, data, forceReset, fromNotification);
    }
}
