/*
 * Runnable that toggles the home activity's end drawer each time it runs.
 */
package com.evlarix.veri.homefeed.framework;

class ReloadRunnable implements Runnable {

    final HomeActivity activity;

    ReloadRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        activity.toggleEndDrawer();
    }
}
