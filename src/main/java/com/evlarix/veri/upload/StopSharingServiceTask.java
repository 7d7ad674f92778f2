/*
 * Stops AutoSharingService, then passes a "refresh_sharing_state" intent to the
 * LocalBroadcastManager instance through its a method, as the start task does.
 */
package com.evlarix.veri.upload;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class StopSharingServiceTask implements Runnable {

    final Context context;

    StopSharingServiceTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Intent intent = new Intent(context, AutoSharingService.class);
        context.stopService(intent);
        Intent refreshIntent = new Intent("refresh_sharing_state");
        LocalBroadcastManager.getInstance(context).a(refreshIntent);
    }
}
