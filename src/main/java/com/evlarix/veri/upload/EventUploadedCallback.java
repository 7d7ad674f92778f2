/*
 * Handles the server's reply to an upload-completed report made by AssetUploaderWorker. A success
 * adds the event id to the worker's eventIds and saves those ids as completed events; errors are
 * ignored.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;

class EventUploadedCallback extends Callback<Void> {
    final PendingEventsCallback outer;
    final long eventId;

    EventUploadedCallback(PendingEventsCallback pendingEventsCallback, long eventId) {
        this.outer = pendingEventsCallback;
        this.eventId = eventId;
    }

    @Override
    public void onSuccess(Void model, Object... extras) {
        AppLogger.logInfo("AssetUploaderWorker", "successfully informed server of upload completed for event: " + eventId);
        // PendingEventsCallback checks this same collection, so the event is skipped once its id
        // is here.
        outer.worker.eventIds.add(eventId);
        outer.worker.appComponent.getUserRepo().setCompletedEvents(outer.worker.eventIds);
    }

    @Override
    public void onError(String error) {
    }
}
