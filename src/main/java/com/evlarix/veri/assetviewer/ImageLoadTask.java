/*
 * Deferred callback that calls the fragment's loadAssets with the list, position and cache
 * captured at construction when onEvent fires. Any event arguments are ignored.
 */
package com.evlarix.veri.assetviewer;

import android.util.LruCache;

import com.evlarix.veri.misc.ArgsCallback;

import java.util.List;

class ImageLoadTask extends ArgsCallback {
    final AssetViewerFragment fragment;
    final List assets;
    final int position;
    final LruCache localCache;

    ImageLoadTask(AssetViewerFragment fragment,
                  List assets,
                  int position,
                  LruCache cache) {
        this.fragment = fragment;
        this.assets = assets;
        this.position = position;
        this.localCache = cache;
    }

    @Override
    public void onEvent(Object... args) {
        fragment.loadAssets(assets, position, localCache);
    }
}//ImageLoadTask
