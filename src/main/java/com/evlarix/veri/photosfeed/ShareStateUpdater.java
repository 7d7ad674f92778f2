/*
 * Runnable that updates the activity's event status text and auto-share controls. It shows the
 * event's date range in the past-event colour, sets the sharing label, and picks the on or off
 * share icon from the flag given at construction.
 */
package com.evlarix.veri.photosfeed;

import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;

import java.util.TimeZone;

class ShareStateUpdater implements Runnable {
    final PhotosFeedActivity activity;
    final boolean autoShareOn;

    ShareStateUpdater(PhotosFeedActivity activity, boolean autoShareOn) {
        this.activity = activity;
        this.autoShareOn = autoShareOn;
    }

    @Override
    public void run() {
        TextView eventStatusText = activity.eventStatusText;

        // The range is formatted in the event's own time zone, so it does not depend on the
        // device's zone.
        String val = Utils.formatDateRange(TimeZone.getTimeZone(activity.event.timeZone), activity.event.startTime, activity.event.endTime);
        eventStatusText.setText(val);

        // The past-event colour is applied whatever the value of autoShareOn.
        activity.eventStatusText.setTextColor(activity.getResources().getColor(R.color.event_past_text));
        activity.eventStatusText.invalidate();

        activity.navBarSharingText.setText("Auto-share");

        // Only the icon depends on the flag; the label is always "Auto-share".
        if (autoShareOn) {
            activity.navBarShareIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.nav_icon_share_on));
        } else {
            activity.navBarShareIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.nav_icon_share_off));
        }
    }
}
