/*
 * On any broadcast, fetches the current event again by its id and rebuilds the event title and
 * image from the result.
 */
package com.evlarix.veri.photosfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evlarix.veri.Utils;
import com.evlarix.veri.result.events.EventsRepository;

class EventUpdateReceiver extends BroadcastReceiver {
    final PhotosFeedActivity activity;

    EventUpdateReceiver(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventsRepository.getInstance().getEvent(this.activity.event.eventId).a(this.activity, event -> {
            // A null result keeps the old event, so the title and image below are rebuilt from it
            // rather than failing.
            if (event != null) {
                this.activity.event = event;
            }
            this.activity.eventTitleText.setText(this.activity.event.eventName);
            // The URL is built from the id and updatedAt of whichever event is stored at this
            // point.
            Uri parse = Uri.parse(Utils.getEventImageUrl(this.activity.event.eventId, this.activity.event.updatedAt));
            this.activity.eventImageUri = parse;
            this.activity.adapter.c();
        });
    }
}
