/*
 * Waits until the header view is laid out wider than the activity's cellSize. It then stops
 * listening, shows the header and posts a DeferredRunnable.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    final PhotosFeedActivity.FeedAdapter feedAdapter;
    final PhotosFeedActivity activity;


    LayoutChangeListener(PhotosFeedActivity.FeedAdapter feedAdapter, PhotosFeedActivity photosFeedActivity) {
        this.feedAdapter = feedAdapter;
        this.activity = photosFeedActivity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // With cellSize 300, a layout whose right edge is 300 keeps waiting, and one at 301
        // proceeds.
        if (right > feedAdapter.activity.cellSize) {
            // Removing itself first turns this into a one-shot action, even though layout changes
            // keep coming.
            feedAdapter.activity.headerView.removeOnLayoutChangeListener(this);
            feedAdapter.activity.headerView.setVisibility(View.VISIBLE);
            // Posting puts the adapter call on a later turn of the UI thread's message queue
            // instead of running it inside the layout callback.
            feedAdapter.activity.headerView.post(new DeferredRunnable(this));
        }
    }
}
