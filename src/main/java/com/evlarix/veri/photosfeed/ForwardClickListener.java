/*
 * Click handler that calls callOnClick on the navigation-bar share icon, doing exactly what
 * CallOnClickListener does.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    ForwardClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.navBarShareIcon.callOnClick();
    }
}
