/*
 * Runnable that calls h(0) on the activity's layout manager when run.
 */
package com.evlarix.veri.photosfeed;

class ResetScrollRunnable implements Runnable {
    final PhotosFeedActivity activity;

    ResetScrollRunnable(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.layoutManager.h(0);
    }
}
