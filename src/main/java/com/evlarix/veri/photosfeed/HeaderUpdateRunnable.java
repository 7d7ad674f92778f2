/*
 * Puts the feed header into its ended state: the status text shows the event's start-to-end date
 * range in the event time zone in the past-event colour, and the nav bar shows the ended sharing
 * icon.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;

class HeaderUpdateRunnable implements Runnable {

    final PhotosFeedActivity activity;

    HeaderUpdateRunnable(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.eventStatusText.setText(
                Utils.formatDateRange(
                        activity.eventTimeZone,
                        activity.event.startTime,
                        activity.event.endTime)
        );

        activity.eventStatusText.setTextColor(
                activity.getResources().getColor(R.color.event_past_text));

        activity.navBarShareIcon.setImageDrawable(
                activity.getResources().getDrawable(R.drawable.sharing_icon_ended)
        );

        // SharingStatusRunnable sets this label to "Auto-share", so whichever of the two runnables
        // runs last decides the label.
        activity.navBarSharingText.setText("Sharing");
    }
}
