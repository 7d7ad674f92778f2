/*
 * Removes a faded-out image view from the fragment's root layout when its animator ends, then
 * fires the supplied callback.
 */
package com.evlarix.veri.assetviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

import com.evlarix.veri.misc.ArgsCallback;

class FadeOutListener extends AnimatorListenerAdapter {
    final AssetViewerFragment fragment;
    final ImageView imageView;
    final ArgsCallback callback;

    FadeOutListener(AssetViewerFragment fragment, ImageView imageView, ArgsCallback callback) {
        this.fragment = fragment;
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The view is removed before the callback runs, so the callback sees a layout without it.
        fragment.rootLayout.removeView(imageView);

        callback.onEvent();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
