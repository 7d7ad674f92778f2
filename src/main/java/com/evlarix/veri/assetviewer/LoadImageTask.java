/*
 * Captures a fragment, media item and URL; each run hands them to a LoadImageRunnable on a new
 * thread.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.model.MediaItem;

class LoadImageTask implements Runnable {
    final AssetViewerFragment fragment;
    final MediaItem item;
    final String url;

    LoadImageTask(AssetViewerFragment fragment, MediaItem item, String url) {
        this.fragment = fragment;
        this.item = item;
        this.url = url;
    }

    @Override
    public void run() {
        LoadImageRunnable task = new LoadImageRunnable(this);
        // run returns without waiting for the tracking call.
        new Thread(task).start();
    }
}
