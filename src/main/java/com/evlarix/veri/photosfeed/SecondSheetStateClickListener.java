/*
 * Click handler that makes the same g(5) call on the activity's drawer layout as
 * FirstSheetStateClickListener, ignoring the clicked view.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class SecondSheetStateClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    SecondSheetStateClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.drawerLayout.g(5);
    }
}
