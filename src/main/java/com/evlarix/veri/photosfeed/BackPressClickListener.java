/*
 * Click handler that treats a tap as a back press on the feed activity, so the activity's own back
 * handling decides what happens.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class BackPressClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    BackPressClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
