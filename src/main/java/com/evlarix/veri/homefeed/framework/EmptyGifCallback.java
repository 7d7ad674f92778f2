/*
 * Result callback that ignores every result; the notification list passes it as the second
 * callback when loading a GIF preview.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.misc.Callback;

class EmptyGifCallback extends Callback {

    final NotificationsFragment.NotificationAdapter adapter;

    EmptyGifCallback(NotificationsFragment.NotificationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public void onResult(Object... args) {}
}
