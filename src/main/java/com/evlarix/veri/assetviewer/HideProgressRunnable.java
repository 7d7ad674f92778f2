/*
 * Posted by VideoPlayerListener 500 ms after a position change; when run, it sets the page's image
 * view to GONE.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final VideoPlayerListener player;

    HideProgressRunnable(VideoPlayerListener player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.page.imageView.setVisibility(View.GONE);
    }
}
