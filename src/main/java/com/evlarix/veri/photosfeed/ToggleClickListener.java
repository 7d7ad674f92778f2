/*
 * Click handler that does only one thing: it calls l() on the activity's view model.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    ToggleClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.viewModel.l();
    }
}
