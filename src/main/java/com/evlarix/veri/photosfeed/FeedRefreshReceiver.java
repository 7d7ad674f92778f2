/*
 * Decides on each broadcast whether to refresh the feed. It refreshes only when the first of three
 * indices is below 6 and either no refresh time is recorded or more than 5 seconds have passed
 * since it. Every path ends in exactly one info log that explains the choice.
 */
package com.evlarix.veri.photosfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlarix.veri.AppLogger;

class FeedRefreshReceiver extends BroadcastReceiver {
    final PhotosFeedActivity activity;

    FeedRefreshReceiver(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String str;
        StringBuilder stringBuilder;
        // Three slots are handed to the layout manager, but only index 0 is read below.
        int[] indices = new int[3];
        this.activity.layoutManager.a(indices);
        // only refresh near the top of the feed and at most every 5 seconds
        if (indices[0] < 6) {
            long currentTimeMillis = System.currentTimeMillis();
            // A zero time means no earlier refresh, so that broadcast always refreshes. A gap of
            // exactly 5000 ms does not refresh.
            if (this.activity.lastRefreshTime == 0 || currentTimeMillis - this.activity.lastRefreshTime > 5000) {
                String str2 = "PhotosFeedActivity";
                if (this.activity.lastRefreshTime > 0) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("near top of feed, refreshing, X seconds have passed: ");
                    // Integer division, so a gap of 4,999 ms logs as 4 seconds.
                    stringBuilder.append((currentTimeMillis - this.activity.lastRefreshTime) / 1000);
                    str = stringBuilder.toString();
                } else {
                    str = "near top of feed, refreshing because it is the first time";
                }
                AppLogger.logInfo(str2, str);
                // The return skips the shared log at the end, because this branch has already
                // logged.
                this.activity.onRefresh();
                return;
            }
            stringBuilder = new StringBuilder();
            stringBuilder.append("Not Refreshing feed, only ");
            stringBuilder.append((currentTimeMillis - this.activity.lastRefreshTime) / 1000);
            stringBuilder.append(" seconds have passed");
            str = stringBuilder.toString();
        } else {
            str = "not refreshing, not at top:";
        }
        AppLogger.logInfo("PhotosFeedActivity", str);
    }
}
