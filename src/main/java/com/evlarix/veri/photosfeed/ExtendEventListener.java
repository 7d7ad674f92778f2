/*
 * Callback from the extend-auto-share dialog: it writes the new end time into the activity's
 * event, then checks whether the event still counts as ending soon.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

import com.evlarix.veri.Utils;
import com.evlarix.veri.dialogs.ExtendAutoShareFragment;

class ExtendEventListener implements ExtendAutoShareFragment.ExtendListener {

    final ExtendEventClickListener owner;

    ExtendEventListener(ExtendEventClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onEndTimeChanged(long seconds) {
        owner.activity.event.endTime = seconds;

        // The text view is only hidden here, never shown again, so a later shorter end time leaves
        // it hidden.
        if(!Utils.isEventEndingSoon(owner.activity.event)) {
            owner.textView.setVisibility(View.GONE);
        }
    }
}
