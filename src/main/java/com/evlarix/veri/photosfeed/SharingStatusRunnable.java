/*
 * Refreshes the feed header's sharing status by the enabled flag: on shows the remaining
 * auto-share time in green with the share-on icon, and off shows a fixed red message with the
 * share-off icon.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;

class SharingStatusRunnable implements Runnable {

    final PhotosFeedActivity activity;
    final boolean enabled;

    SharingStatusRunnable(PhotosFeedActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if(enabled) {
            // endTime is in seconds and is scaled by 1000L to milliseconds to match
            // currentTimeMillis; the long literal keeps the product in long arithmetic. Example:
            // an end 7200 seconds after now gives a span of 7,200,000 ms.
            String timeRemaining =
                    Utils.formatDurationShort(
                            System.currentTimeMillis(),
                            activity.event.endTime*1000L);
            activity.eventStatusText.setText("AUTO-SHARING FOR " + timeRemaining);
            activity.eventStatusText.setTextColor(
                    activity.getResources().getColor(R.color.sharing_on_green));
        } else {
            activity.eventStatusText.setText("AUTO-SHARE IS OFF");
            activity.eventStatusText.setTextColor(
                    activity.getResources().getColor(R.color.sharing_off_red));
        }

        // Set in both branches because HeaderUpdateRunnable replaces this label with "Sharing".
        activity.navBarSharingText.setText("Auto-share");

        if(enabled) {
            activity.navBarShareIcon.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.nav_icon_share_on)
            );
        } else {
            activity.navBarShareIcon.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.nav_icon_share_off)
            );
        }
    }
}
