/*
 * Connects URI resolution to playback: once the UriCallback delivers a URI, it calls the player's
 * openSurface with that URI and the SurfaceTexture captured at construction.
 */
package com.evlarix.veri.assetviewer;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.evlarix.veri.photosfeed.UriCallback;

class VideoSurfaceCallback extends UriCallback {
    final AssetViewerVideoPlayer player;
    final SurfaceTexture surfaceTexture;

    VideoSurfaceCallback(AssetViewerVideoPlayer player, SurfaceTexture surfaceTexture) {
        this.player = player;
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void onUriReady(Uri uri) {
        player.openSurface(uri, surfaceTexture);
    }
}
