/*
 * Runnable posted by LayoutChangeListener that, when run, calls c() on the feed activity's
 * adapter, reached through the listener's feed adapter.
 */
package com.evlarix.veri.photosfeed;

class DeferredRunnable implements Runnable {

    final LayoutChangeListener layoutChangeListener;

    DeferredRunnable(LayoutChangeListener layoutChangeListener) {
        this.layoutChangeListener = layoutChangeListener;
    }

    @Override
    public void run() {
        layoutChangeListener.feedAdapter.activity.adapter.c();
    }
}
