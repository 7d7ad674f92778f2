/*
 * Decides whether AutoSharingService should run. It starts the service for a listed event that has
 * an active share session in UploadDatabase, and stops it when none does.
 */
package com.evlarix.veri.upload;

import android.content.Context;

import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;

import java.util.List;

final class SharingEventsCallback extends ListCallback {
    final Context context;

    SharingEventsCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(List<Event> list) {
        // A null list leaves the service as it is, while an empty list stops it.
        if (list == null) {
            return;
        }
        Event session = null;
        for (Event event : list) {
            if (UploadDatabase.getInstance(context).getActiveShareSession(event.eventId) != null) {
                // There is no break, so when several events have sessions the last one in list
                // order is started.
                session = event;
            }
        }
        if (session != null) {
            AutoSharingService.start2(context, session);
        } else {
            AutoSharingService.stop(context);
        }
    }
}
