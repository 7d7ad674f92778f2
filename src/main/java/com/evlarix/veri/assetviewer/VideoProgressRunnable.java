/*
 * Polling loop: while player.playing is true, it reports the current position and duration to the
 * observer every 200 ms. No report is made while the MediaPlayer is null or not playing.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.AppLogger;

class VideoProgressRunnable implements Runnable {
    final AssetViewerVideoPlayer player;

    VideoProgressRunnable(AssetViewerVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        while (player.playing) {
            try {
                if (player.mediaPlayer != null && player.playing && player.mediaPlayer.isPlaying()) {
                    player.observer.onProgressChanged(
                            player.mediaPlayer.getCurrentPosition(), player.mediaPlayer.getDuration());
                }

                Thread.sleep(200);
            } catch (InterruptedException | IllegalStateException e) {
                AppLogger.logError(player.TAG, "exception: " + e.getLocalizedMessage());
            }
        }
    }
}
