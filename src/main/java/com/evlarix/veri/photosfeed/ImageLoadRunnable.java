/*
 * Deferred image request for a photo cell: it loads the url into the holder's image view unless
 * the holder has been rebound in the meantime.
 */
package com.evlarix.veri.photosfeed;

import c.d.a.J;

class ImageLoadRunnable implements Runnable {

    final PhotosFeedActivity.FeedAdapter feedAdapter;
    final String url;
    final PhotosFeedActivity.PhotoViewHolder holder;
    final long assetId;

    ImageLoadRunnable(PhotosFeedActivity.FeedAdapter feedAdapter, String str, PhotosFeedActivity.PhotoViewHolder photoViewHolder) {
        this.feedAdapter = feedAdapter;
        this.url = str;
        this.holder = photoViewHolder;
        // Captures the holder's assetId at creation; run() compares it with the current value to
        // detect that the view was recycled.
        this.assetId = photoViewHolder.assetId;
    }

    @Override
    public void run() {
        // If the holder showed asset 7 when queued but shows asset 9 now, the request is dropped
        // so the wrong image never lands in the cell.
        if (holder.assetId != assetId) return;
        J request = feedAdapter.activity.imageLoader.a(url);
        request.a();
        request.b();
        request.a(holder.imageView);
    }
}
