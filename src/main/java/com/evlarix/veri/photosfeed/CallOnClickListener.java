/*
 * Click handler that replays a tap on the activity's navigation-bar share icon, so this view
 * triggers whatever listener that icon carries.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class CallOnClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    CallOnClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.navBarShareIcon.callOnClick();
    }
}
