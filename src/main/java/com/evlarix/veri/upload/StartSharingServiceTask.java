/*
 * Starts AutoSharingService with the event serialized to JSON under "key_event_json". It then
 * hands a "refresh_sharing_state" intent to the LocalBroadcastManager instance through its a
 * method.
 */
package com.evlarix.veri.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import com.evlarix.veri.model.Event;

final class StartSharingServiceTask implements Runnable {
    final Context context;
    final Event event;

    StartSharingServiceTask(Context context, Event event2) {
        this.context = context;
        this.event = event2;
    }

    @Override
    public void run() {
        Intent serviceIntent = new Intent(context, AutoSharingService.class);
        serviceIntent.putExtra("key_event_json", new Gson().toJson(event, Event.class));
        // From API 26 on, a service started this way must be a foreground service, so
        // startForegroundService is used there and startService on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        Intent refreshIntent = new Intent("refresh_sharing_state");
        LocalBroadcastManager.getInstance(context).a(refreshIntent);
    }
}
