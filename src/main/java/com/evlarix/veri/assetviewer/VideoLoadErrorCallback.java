/*
 * Error callback for video loading that only logs the exception's localized message under the
 * player's tag and changes no player state.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.misc.ErrorCallback;

class VideoLoadErrorCallback extends ErrorCallback {
    final AssetViewerVideoPlayer player;

    VideoLoadErrorCallback(AssetViewerVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onError(Exception error) {
        AppLogger.logError(player.TAG, "Failed to load video due to error: " + error.getLocalizedMessage());
    }
}
