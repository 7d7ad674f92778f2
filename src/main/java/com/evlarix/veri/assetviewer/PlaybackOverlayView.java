/*
 * Abstract FrameLayout base for playback overlays. Subclasses implement show and hide hooks,
 * report whether they are playing, and release their resources.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class PlaybackOverlayView extends FrameLayout {

    public PlaybackOverlayView(Context context) {
        super(context);
    }

    public abstract void onShow();

    public abstract void onHide();

    public abstract boolean isPlaying();

    public abstract void release();
}
