/*
 * Dialog button handler for the photos feed: only the positive button turns sharing off through
 * the activity's view model, and any other button does nothing.
 */
package com.evlarix.veri.photosfeed;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final PhotosFeedActivity activity;

    ConfirmClickListener(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            activity.viewModel.disableSharing();
        }
    }
}
