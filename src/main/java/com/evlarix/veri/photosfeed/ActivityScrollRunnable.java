/*
 * Runnable that, when run, asks the photos feed activity to scroll to the position captured when
 * it was constructed.
 */
package com.evlarix.veri.photosfeed;

class ActivityScrollRunnable implements Runnable {
    final PhotosFeedActivity activity;
    final int position;

    ActivityScrollRunnable(PhotosFeedActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.scrollToPosition(position);
    }
}
