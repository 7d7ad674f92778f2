/*
 * Shows the unread count on the activity's notifications badge: the badge is visible only when the
 * count is above zero and gone otherwise.
 */
package com.evlarix.veri.homefeed.framework;

import android.view.View;

import androidx.lifecycle.Observer;

class UnreadCountObserver implements Observer<Integer> {

    final HomeActivity activity;

    UnreadCountObserver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override public void onChanged(Integer count) {
        // A null count is treated as 0; for example, null or 0 hides the badge with text 0, while
        // 3 shows it with text 3.
        if (count == null) count = 0;
        activity.notificationsBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        activity.notificationsBadge.setText(String.valueOf(count));
    }
}
