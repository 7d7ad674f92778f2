/*
 * Click handler that closes the notifications panel by asking the fragment's home activity to hide
 * notifications.
 */
package com.evlarix.veri.homefeed.framework;

import android.view.View;

class CloseButtonListener implements View.OnClickListener {

    final NotificationsFragment fragment;

    CloseButtonListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onClick(View view) {
        fragment.homeActivity.hideNotifications();
    }
}
