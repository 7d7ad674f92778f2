/*
 * LRU cache of thumbnail drawables keyed by a Long id.
 */
package com.evlarix.veri.assetviewer;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

class ThumbnailCache extends LruCache<Long, BitmapDrawable> {
    final AssetViewerFragment fragment;

    ThumbnailCache(AssetViewerFragment fragment, int maxSize){
        super(maxSize);
        this.fragment = fragment;
    }

    @Override
    protected int sizeOf(Long key, BitmapDrawable value) {
        return value.getBitmap().getByteCount();
    }
}
