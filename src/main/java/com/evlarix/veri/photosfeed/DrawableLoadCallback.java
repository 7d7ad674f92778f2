/*
 * Image-load callback for a photo cell. On success it stores the drawable now shown in the
 * holder's image view in the activity's drawable cache, keyed by the item's media id.
 */
package com.evlarix.veri.photosfeed;

import c.d.a.l;

import com.evlarix.veri.model.MediaItem;

class DrawableLoadCallback implements l {
    final PhotosFeedActivity.FeedAdapter feedAdapter;
    final MediaItem item;
    final PhotosFeedActivity.PhotoViewHolder holder;

    DrawableLoadCallback(PhotosFeedActivity.FeedAdapter feedAdapter, MediaItem mediaItem, PhotosFeedActivity.PhotoViewHolder viewHolder) {
        this.feedAdapter = feedAdapter;
        this.item = mediaItem;
        this.holder = viewHolder;
    }

    @Override
    public void a() {
    }

    @Override
    public void onSuccess() {
        // The drawable is read back from the view, not passed in, so it must already be set on the
        // image view when onSuccess runs.
        feedAdapter.activity.drawableCache.put(item.mediaId, holder.imageView.getDrawable());
    }
}
