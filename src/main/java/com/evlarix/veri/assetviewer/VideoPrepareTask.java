/*
 * Prepares a video's MediaPlayer off the main thread. doInBackground stores the URI on the player
 * and creates a new looping MediaPlayer. It sets the data source, error listener, output surface
 * and prepared listener, then prepares synchronously. Failures are logged and a toast is posted to
 * the main thread; a null URI is only logged.
 */
package com.evlarix.veri.assetviewer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.evlarix.veri.AppLogger;

import java.io.IOException;

class VideoPrepareTask extends AsyncTask<Void, Void, Void> {
    final AssetViewerVideoPlayer player;
    final Uri uri;
    final Surface surface;

    VideoPrepareTask(AssetViewerVideoPlayer player, Uri uri, Surface texture) {
        this.player = player;
        this.uri = uri;
        this.surface = texture;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppLogger.logInfo(player.TAG, "starting player in background... uri: " + uri);

        if (uri != null) {
            player.videoUri = uri;

            player.mediaPlayer = new MediaPlayer();
            AppLogger.logInfo(player.TAG, "new player created --key: " + uri);
            try {
                AppLogger.logInfo(player.TAG, "setting player data source: " + uri);
                player.mediaPlayer.setDataSource(player.context, uri);
                player.mediaPlayer.setLooping(true);

                player.mediaPlayer.setOnErrorListener(new VideoErrorListener(this));

                player.mediaPlayer.setSurface(surface);

                // The prepared listener is registered before the blocking prepare call so that the
                // player is told when preparation completes.
                player.mediaPlayer.setOnPreparedListener(player);
                player.mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.logError(player.TAG, "error init'ing media player: " + e);
                new Handler(Looper.getMainLooper()).post(new VideoErrorToastRunnable(this));
            } catch (IllegalStateException p) {
                AppLogger.logError(player.TAG, "illegal state exception onPrepare! " + p);
                new Handler(Looper.getMainLooper()).post(new VideoErrorToastRunnable(this));
            }
        } else {
            AppLogger.logError(player.TAG, "uri for video null! " + player.assetId);
        }
        // The task's Surface is released on every path, including a null URI and a caught failure.
        surface.release();
        return null;
    }
}
