/*
 * Click handler that requests the current event by id through serviceLocator.i().e and passes the
 * result to an EditEventCallback bound to this listener.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class EditEventClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    EditEventClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.serviceLocator.i().e(activity.event.eventId, new EditEventCallback(this));
    }
}
