/*
 * Logs a media player error with its error and extra codes under the player's tag. Returning false
 * reports the error as unhandled to MediaPlayer.
 */
package com.evlarix.veri.assetviewer;

import android.media.MediaPlayer;

import com.evlarix.veri.AppLogger;

class VideoErrorListener implements MediaPlayer.OnErrorListener {
    final VideoPrepareTask task;

    VideoErrorListener(VideoPrepareTask task) {
        this.task = task;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
        // TODO: can we re-attempt load?
        AppLogger.logInfo(task.player.TAG, "error: " + error + ", extra: " + extra);
        return false;
    }
}
