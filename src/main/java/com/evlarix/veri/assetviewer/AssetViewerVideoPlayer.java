/*
 * Plays one asset's video, looping, on a TextureView that this layout creates and centers.
 * configure stores the asset and sizes and attaches the view. When the surface becomes available,
 * loadVideo picks a source and startPlayer prepares a MediaPlayer on a background thread, after
 * which onPrepared marks it ready and starts it if resume has asked for play. The host drives
 * playback with resume, pause and release, whose flags cover calls made before preparation or
 * after release. While playing, a separate thread sends position updates to the PlayerObserver
 * every 200 ms, and the volume follows AssetViewerFragment.overlayAlpha.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.misc.ErrorCallback;
import com.evlarix.veri.photosfeed.GifCache;
import com.evlarix.veri.photosfeed.UriCallback;
import com.evlarix.veri.photosfeed.VideoCacheTask;

import java.io.IOException;

/**
 * Plays an asset's video on a TextureView.
 */
public class AssetViewerVideoPlayer extends RelativeLayout implements MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {
    final String tag = getClass().getSimpleName();
    long assetId;
    Context context;
    int imageWidth;
    int imageHeight;
    String mediaKey;
    MediaPlayer mediaPlayer;
    /**
     * Records a resume that came before the player was ready; onPrepared clears it and starts
     * playback.
     */
    boolean playWhenReady = false;
    PlayerObserver observer;
    TextureView textureView;
    /**
     * Set by release so that the next resume rebuilds the player on the stored surface, and so
     * that onPrepared throws away a player that finishes preparing afterwards.
     */
    boolean needsReload = false;
    /**
     * Volatile because the progress thread reads it while the main thread clears it to stop that
     * thread.
     */
    volatile boolean playing = false;
    boolean hiResAvailable;
    boolean prepared = false;
    SurfaceTexture surfaceTexture;
    Uri videoUri;

    public AssetViewerVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Reports the duration, sets playing, and sends an initial progress, then starts a new thread
     * that polls until playing turns false. Each call makes a new thread.
     */
    private void startPlaybackLoop() {
        mediaPlayer.start();
        observer.onDurationKnown(mediaPlayer.getDuration());
        playing = true;
        observer.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());

        // report progress to the observer while playing
        Runnable r = new Runnable() {
            @Override
            public void run() {
                while (playing) {
                    try {
                        if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
                            observer.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                        }
                        // The loop sleeps even when nothing was reported, so it may keep running
                        // for up to 200 ms after playing is cleared.
                        Thread.sleep(200);
                    } catch (InterruptedException | IllegalStateException e) {
                        VeriLog.logError(tag, "exception: " + e.getLocalizedMessage());
                    }
                }
            }
        };
        new Thread(r).start();
    }

    public void applyVolume() {
        if (mediaPlayer != null) {
            try {
                // The same overlayAlpha value sets both the left and the right channel, in
                // MediaPlayer's 0.0 to 1.0 volume scale.
                mediaPlayer.setVolume(AssetViewerFragment.overlayAlpha, AssetViewerFragment.overlayAlpha);
            } catch (IllegalStateException e) {
                VeriLog.logError(tag, "error updating volume (" + AssetViewerFragment.overlayAlpha + "): " + e.getLocalizedMessage());
            }
        }
    }

    public void configure(long id, String mediaKey, int fullWidth, int fullHeight, int viewWidth, int viewHeight, boolean hiResAvailable) {
        VeriLog.logInfo(tag, "initializing with asset: " + id + ", hi res avail?: " + hiResAvailable + ", w/h: " + viewWidth + "," + viewHeight);
        this.assetId = id;
        this.mediaKey = mediaKey;
        imageWidth = fullWidth;
        imageHeight = fullHeight;
        // Hi-res streaming is used only on API 21 and up; older devices always take the cached or
        // downloaded file path in loadVideo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.hiResAvailable = hiResAvailable;
        } else {
            this.hiResAvailable = false;
        }

        // The TextureView is created once and reused, so later configure calls only change its
        // size.
        if (textureView == null) {
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        textureView.setLayoutParams(layoutParams);

        // An attached view needs only a relayout for its new size. Adding it for the first time
        // leads to onSurfaceTextureAvailable, which starts loading.
        if (textureView.getParent() != null) {
            textureView.requestLayout();
        } else {
            addView(textureView);
        }
    }

    public void loadVideo(final SurfaceTexture surfaceTexture) {
        Uri cachedUri = GifCache.getInstance().getMediaUri(getContext(), assetId, GifCache.MediaType.MP4);
        VeriLog.logInfo(tag, "found cached mp4: " + cachedUri);

        VeriLog.logInfo(tag, "hiRes: " + hiResAvailable);
        // Hi-res takes priority over the cache. With both a cached file and hi-res, the stream URL
        // plays; with only a cached file, that file plays; with neither, the low-res video is
        // downloaded first.
        if (cachedUri != null || hiResAvailable) {
            // play the cached file, or stream the hi-res video
            String videoUrl;
            Uri vidUri = cachedUri;
            if (hiResAvailable) {
                videoUrl = AppUtils.getVideoUrl(assetId, imageWidth, imageHeight, mediaKey, hiResAvailable);
                VeriLog.logInfo(tag, "loading hi-res stream: videoUrl: " + videoUrl);
                vidUri = Uri.parse(videoUrl);
            }

            startPlayer(vidUri, surfaceTexture);
        } else {
            // A failed download shows a toast; no player is created and the observer is never told.
            final String videoUrl = AppUtils.getVideoUrl(assetId, imageWidth, imageHeight, mediaKey, false);

            VideoCacheTask vct = new VideoCacheTask(getContext(), videoUrl, assetId, new UriCallback() {
                @Override
                public void onUriReady(Uri uri) {
                    startPlayer(uri, surfaceTexture);
                }
            }, new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    VeriLog.logError(tag, "Failed to load video due to error: " + e.getLocalizedMessage());
                    Toast.makeText(context, "Error loading video", Toast.LENGTH_LONG).show();
                }
            });
            // The download runs on the thread pool executor, so it does not wait behind other
            // AsyncTasks in the serial queue.
            vct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void startPlayer(final Uri uri, SurfaceTexture surfaceTexture) {
        // The Surface wraps the given texture and is released at the end of the background work in
        // every branch.
        final Surface surface = new Surface(surfaceTexture);
        VeriLog.logInfo(tag, "surface cretaed for uri: " + uri);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                VeriLog.logInfo(tag, "starting player in background... uri: " + uri);
                if (uri != null) {
                    videoUri = uri;
                    // A new player replaces the field each time. onPrepared compares against this
                    // field, so a player that finishes preparing after a newer one has been
                    // created is released.
                    mediaPlayer = new MediaPlayer();
                    VeriLog.logInfo(tag, "new player created --key: " + uri);
                    try {
                        VeriLog.logInfo(tag, "setting player data source: " + uri);
                        mediaPlayer.setDataSource(context, uri);

                        mediaPlayer.setLooping(true);
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                VeriLog.logInfo(tag, "error: " + what + ", extra: " + extra);
                                return false;
                            }
                        });
                        mediaPlayer.setSurface(surface);
                        mediaPlayer.setOnPreparedListener(AssetViewerVideoPlayer.this);
                        // This blocking prepare runs on the background thread, keeping network or
                        // file setup off the main thread.
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        VeriLog.logError(tag, "error init'ing media player: " + e);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Error loading video", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (IllegalStateException e) {
                        VeriLog.logError(tag, "illegal state exception onPrepare! " + e);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Error loading video", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    VeriLog.logError(tag, "uri for video null! " + assetId);
                }
                surface.release();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * There are three cases. After release it reloads with autoplay; before preparation it only
     * requests autoplay; when prepared but stopped it restores the volume and starts playback. If
     * playback is already running, nothing changes.
     */
    public void resume() {
        if (needsReload) {
            needsReload = false;
            playWhenReady = true;
            loadVideo(surfaceTexture);
        } else if (!prepared) {
            playWhenReady = true;
        } else if (!playing) {
            mediaPlayer.setVolume(AssetViewerFragment.overlayAlpha, AssetViewerFragment.overlayAlpha);
            startPlaybackLoop();
        }
    }

    /**
     * Clearing playWhenReady also cancels an autoplay that is still waiting. The player is touched
     * only if it is prepared and has not been released.
     */
    public void pause() {
        playing = false;
        playWhenReady = false;
        if (mediaPlayer != null && !needsReload && prepared) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                VeriLog.logError(tag, "error pausing video: " + e.getLocalizedMessage());
            }
        }
    }

    public void release() {
        playing = false;
        prepared = false;
        needsReload = true;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(tag, "on prepared!");
        // A player that finishes preparing after release, or that has been replaced, is released
        // and ignored.
        if (needsReload || mp != mediaPlayer) {
            mp.release();
            return;
        }
        prepared = true;
        mediaPlayer.setVolume(AssetViewerFragment.overlayAlpha, AssetViewerFragment.overlayAlpha);
        // Each newly prepared player starts from the beginning.
        mediaPlayer.seekTo(0);
        if (playWhenReady) {
            playWhenReady = false;
            startPlaybackLoop();
        }
        if (observer != null) {
            observer.onReady();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;
        loadVideo(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Not setting needsReload means a resume after this only requests autoplay, and loading
        // starts again when a new surface arrives through onSurfaceTextureAvailable.
        playing = false;
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setObserver(PlayerObserver theObserver) {
        observer = theObserver;
    }

    /**
     * A seek takes effect only while the video is actually playing; when paused or unprepared the
     * position is dropped.
     */
    public void setPlayerPosition(int position) {
        if (mediaPlayer != null) {
            if (prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(position);
            }
        }
    }

    /**
     * receiving updates for state changes and progress of playing video
     *
     */
    public interface PlayerObserver {
        void onReady();

        void onDurationKnown(int duration);

        void onProgress(int cur, int total);
    }
}
