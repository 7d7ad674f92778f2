/*
 * Runnable that defers one adapter call: when run, it passes the stored asset id to the activity
 * adapter's highlightAsset.
 */
package com.evlarix.veri.photosfeed;

class ActivityScrollToRunnable implements Runnable {

    final PhotosFeedActivity activity;
    final long assetId;

    ActivityScrollToRunnable(PhotosFeedActivity activity, long assetId) {
        this.activity = activity;
        this.assetId = assetId;
    }

    @Override
    public void run() {
        activity.adapter.highlightAsset(assetId);
    }
}
