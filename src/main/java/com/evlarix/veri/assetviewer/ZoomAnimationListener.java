/*
 * Finishes a zoom animation. On end it fires the given callback with no arguments, logs, and
 * removes the animated image view from the fragment's root layout. Cancellation does nothing here
 * itself, but a cancelled Animator still calls onAnimationEnd afterwards, so the cleanup runs in
 * that case too.
 */
package com.evlarix.veri.assetviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.widget.ImageView;

import com.evlarix.veri.misc.ArgsCallback;

class ZoomAnimationListener extends AnimatorListenerAdapter {
    final AssetViewerFragment fragment;
    final ArgsCallback callback;
    final ImageView view;

    ZoomAnimationListener(AssetViewerFragment fragment,
                          ArgsCallback callback,
                          ImageView imageView) {
        this.fragment = fragment;
        this.callback = callback;
        this.view = imageView;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        callback.onEvent();
        Log.i(fragment.logTag, "finished zoom, view: " + view);
        fragment.rootLayout.removeView(view);
    }
}
