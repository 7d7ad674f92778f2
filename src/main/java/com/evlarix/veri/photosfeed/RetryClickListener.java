/*
 * Click handler for the header cell that calls c() on the activity's cameraCaptureHelper. It
 * reaches the activity through the header holder's feed adapter.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final PhotosFeedActivity.FeedAdapter.HeaderViewHolder holder;
    final PhotosFeedActivity.FeedAdapter feedAdapter;

    RetryClickListener(PhotosFeedActivity.FeedAdapter.HeaderViewHolder holder, PhotosFeedActivity.FeedAdapter feedAdapter) {
        this.holder = holder;
        this.feedAdapter = feedAdapter;
    }

    @Override
    public void onClick(View v) {
        holder.feedAdapter.activity.cameraCaptureHelper.c();
    }
}
