/*
 * Handles the download and share choices from the more-action sheet. Both first call onBackPressed
 * on the activity. Download then checks the write-storage permission. Share opens a chooser with a
 * plain-text message about the event.
 */
package com.evlarix.veri.photosfeed;

import android.content.Intent;

import androidx.core.content.a_2;

class InviteActionListener implements MoreActionSheet.InviteActionSheetListener {
    final ShowMoreActionSheetClickListener clickListener;

    InviteActionListener(ShowMoreActionSheetClickListener showMoreActionSheetClickListener) {
        clickListener = showMoreActionSheetClickListener;
    }

    @Override
    public void download() {
        clickListener.activity.onBackPressed();
        // When a_2.a returns -1 for this permission, the activity is asked to request it and
        // showRateDialogIfNeeded runs from the callback. Otherwise it runs right away.
        if (a_2.a(clickListener.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
            clickListener.activity.onDownloadRequested(new RequestStoragePermissionCallback(this));
        } else {
            clickListener.activity.showRateDialogIfNeeded();
        }
    }

    @Override
    public void share() {
        clickListener.activity.onBackPressed();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", "Photos/Videos from " + clickListener.activity.event.eventName);
        // The shared text is a gallery address ending in the event id, and the subject names the
        // event.
        intent.putExtra("android.intent.extra.TEXT", "https://event.example/gallery/" + clickListener.activity.event.eventId);
        clickListener.activity.startActivity(Intent.createChooser(intent, "Choose App To Share"));
    }
}
