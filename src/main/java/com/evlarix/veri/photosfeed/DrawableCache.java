/*
 * LRU cache of drawables keyed by Long, with each entry weighted by its pixel area rather than
 * counted as one item.
 */
package com.evlarix.veri.photosfeed;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

    class DrawableCache extends LruCache<Long, Drawable> {
        final PhotosFeedActivity activity;

        DrawableCache(PhotosFeedActivity activity, int cacheSize) {
            super(cacheSize);
            this.activity = activity;
        }

        @Override
        protected int sizeOf(Long key, Drawable value) {
            int height = value.getIntrinsicHeight();
            int width = value.getIntrinsicWidth();
            // Two units per intrinsic pixel, so a 100×50 drawable costs 10000 of the cacheSize
            // passed to the constructor.
            return height * width * 2;
        }
    }
