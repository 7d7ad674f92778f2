/*
 * Bounded map from long keys to bitmaps for the image picker, built on an insertion-ordered
 * LinkedHashMap.
 */
package com.evlarix.veri.photosfeed;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

class BitmapCache extends LinkedHashMap<Long, Bitmap> {

    final ImagePickerActivity activity;

    BitmapCache(ImagePickerActivity activity, int initialCapacity) {
        super(initialCapacity);
        this.activity = activity;
    }

    // Keeps at most 30 bitmaps, dropping the oldest entry
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
        // Checked after each put, so "oldest" means earliest inserted: adding a 31st entry removes
        // the first one put, even if it was read recently.
        return size() > 30;
    }
}
