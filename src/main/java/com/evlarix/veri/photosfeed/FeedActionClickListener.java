/*
 * Click handler that does only one thing: it calls o() on the activity's view model and ignores
 * the clicked view.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class FeedActionClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    FeedActionClickListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        activity.viewModel.o();
    }
}
