/*
 * Relays one video page's player events: readiness marks the page visible, a position change
 * schedules hiding the image view, and progress goes to the fragment's seek display.
 */
package com.evlarix.veri.assetviewer;

import android.util.Log;

class VideoPlayerListener implements AssetViewerVideoPlayer.VideoPlayerObserver {
    final AssetPagerAdapter.VideoPageView page;

    VideoPlayerListener(AssetPagerAdapter.VideoPageView page) {
        this.page = page;
    }

    @Override
    public void onReady() {
        page.isVisible = true;
        // Resumes only when the page is attached and the adapter's lollipopOrLater flag is set;
        // otherwise readiness just records visibility.
        if (page.attached && page.adapter.lollipopOrLater)
            page.videoPlayer.resume();
    }

    @Override
    public void onPositionChanged(int positination) {
        Log.i(page.adapter.TAG, "video started playing");
        page.imageView.postDelayed(new HideProgressRunnable(this), 500);

        page.adapter.fragment.onDurationKnown(positination);
    }

    @Override
    public void onProgressChanged(int progress, int choppyProgress) {
        page.adapter.fragment.updateSeekProgress(progress, choppyProgress);
    }
}
