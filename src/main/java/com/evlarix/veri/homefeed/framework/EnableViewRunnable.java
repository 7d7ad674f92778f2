/*
 * Runnable that sets the stored view enabled when it runs, so whoever schedules it decides when
 * the view becomes usable again.
 */
package com.evlarix.veri.homefeed.framework;

import android.view.View;

class EnableViewRunnable implements Runnable {

    final HomeActivity.EventListAdapter adapter;
    final View view;

    EnableViewRunnable(HomeActivity.EventListAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override public void run() {
        view.setEnabled(true);
    }
}
