/*
 * Callback given to onDownloadRequested. Whatever it receives, it calls showRateDialogIfNeeded on
 * the activity reached through the invite listener.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.misc.ArgsCallback;

class RequestStoragePermissionCallback extends ArgsCallback {
    final InviteActionListener listener;

    RequestStoragePermissionCallback(InviteActionListener inviteActionListener) {
        this.listener = inviteActionListener;
    }

    @Override
    public void onEvent(Object... objArr) {
        listener.clickListener.activity.showRateDialogIfNeeded();
    }
}
