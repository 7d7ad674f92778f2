/*
 * On any event it clears the GIF cell's image view and hides its progress bar, ignoring every
 * argument it gets. This leaves the cell blank instead of showing a stale image.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

import com.evlarix.veri.misc.ArgsCallback;

class PlaceholderLoadCallback extends ArgsCallback {
    final PhotosFeedActivity.FeedAdapter feedAdapter;
    final PhotosFeedActivity.GifViewHolder holder;

    PlaceholderLoadCallback(PhotosFeedActivity.FeedAdapter feedAdapter, PhotosFeedActivity.GifViewHolder holder) {
        this.feedAdapter = feedAdapter;
        this.holder = holder;
    }

    @Override
    public void onEvent(Object... objArr) {
        holder.imageView.setImageDrawable(null);
        holder.progressBar.setVisibility(View.GONE);
    }
}
