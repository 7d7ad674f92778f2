/*
 * On every change, whatever the new value, runs four activity steps in a fixed order: the drawer
 * call, a fresh image load, the layout manager call and the header scroll update.
 */
package com.evlarix.veri.photosfeed;

import androidx.lifecycle.Observer;

class FeedStateObserver implements Observer<String> {
    final PhotosFeedActivity activity;

    FeedStateObserver(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(String s) {
        activity.drawerLayout.a(5);
        activity.loadNewImages();
        activity.layoutManager.h(0);
        activity.updateHeaderScroll();
    }
}
