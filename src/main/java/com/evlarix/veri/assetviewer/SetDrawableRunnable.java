/*
 * Runnable that sets the given bitmap drawable on the fragment's image switcher, reached through
 * the page change listener. As a view update, it has to run on the main thread.
 */
package com.evlarix.veri.assetviewer;

import android.graphics.drawable.BitmapDrawable;

class SetDrawableRunnable implements Runnable {
    final AssetViewerFragment.PageChangeListener listener;
    final BitmapDrawable drawable;

    SetDrawableRunnable(AssetViewerFragment.PageChangeListener listener, BitmapDrawable drawable) {
        this.listener = listener;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        listener.fragment.imageSwitcher.setImageDrawable(this.drawable);
    }
}
