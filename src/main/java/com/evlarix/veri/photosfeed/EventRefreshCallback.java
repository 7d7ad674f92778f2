/*
 * On completion, refreshes the activity's camera capture helper every time and ignores any
 * arguments.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.misc.ArgsCallback;

class EventRefreshCallback extends ArgsCallback {
    final PhotosFeedActivity activity;

    EventRefreshCallback(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object... args) {
        this.activity.cameraCaptureHelper.refresh();
    }
}
