package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.misc.ArgsCallback;

class EmptyGifCallback extends ArgsCallback {

    final NotificationsFragment.NotificationAdapter adapter;

    EmptyGifCallback(NotificationsFragment.NotificationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public void onEvent(Object... args) {}
}
