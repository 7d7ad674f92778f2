/*
 * Shows a d_2 drawable in a GIF cell. If the activity's drawable cache has no entry for the media
 * id, it stores a BitmapDrawable built from the bitmap that d.a() returns. It then hides the
 * cell's progress bar.
 */
package com.evlarix.veri.photosfeed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.evlarix.veri.misc.ArgsCallback;
import com.evlarix.veri.model.MediaItem;

import pl.droidsonroids.gif.d_2;

class ImageLoadCallback extends ArgsCallback {
    final PhotosFeedActivity.FeedAdapter feedAdapter;
    final PhotosFeedActivity.GifViewHolder holder;
    final MediaItem item;

    ImageLoadCallback(PhotosFeedActivity.FeedAdapter feedAdapter, PhotosFeedActivity.GifViewHolder holder, MediaItem item) {
        this.feedAdapter = feedAdapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onEvent(Object... objArr) {
        // The first argument must be a d_2 or null; any other type throws ClassCastException.
        d_2 d = (d_2) objArr[0];
        holder.imageView.setImageDrawable(d);
        // An existing cache entry is never replaced, so the first bitmap stored for a media id
        // stays.
        if (feedAdapter.activity.drawableCache.get(item.mediaId) == null && d != null) {
            Bitmap b = d.a();
            if (b != null) {
                BitmapDrawable bd = new BitmapDrawable(feedAdapter.activity.getResources(), b);
                feedAdapter.activity.drawableCache.put(item.mediaId, bd);
            }
        }
        // This runs whether or not anything was cached, so the spinner is hidden even when the
        // drawable is null.
        holder.progressBar.setVisibility(View.GONE);
    }
}
