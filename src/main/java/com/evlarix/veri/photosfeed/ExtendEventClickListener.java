/*
 * Click handler that builds an ExtendAutoShareFragment for the activity's current event and hands
 * it the activity's v() result with the tag "ExtendEventDialog".
 */
package com.evlarix.veri.photosfeed;

import android.view.View;
import android.widget.TextView;

import com.evlarix.veri.dialogs.ExtendAutoShareFragment;

class ExtendEventClickListener implements View.OnClickListener {

    final PhotosFeedActivity activity;
    final TextView textView;

    ExtendEventClickListener(PhotosFeedActivity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        ExtendAutoShareFragment fragment = new ExtendAutoShareFragment();
        // The callback wraps this listener so that, on an end-time change, it can still reach the
        // activity and the text view.
        fragment.initialize(activity.event, new ExtendEventListener(this));
        fragment.a(activity.v(), "ExtendEventDialog");
    }
}
