/*
 * Reports to the server each listed event that has ended, has accepted equal to 1 and is not yet
 * in the worker's eventIds, with one EventUploadedCallback per event.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.Utils;
import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;

import java.util.List;

class PendingEventsCallback extends ListCallback {
    final AssetUploaderWorker worker;

    PendingEventsCallback(AssetUploaderWorker assetUploaderWorker) {
        this.worker = assetUploaderWorker;
    }

    @Override
    public void onResult(List<Event> list) {
        for (Event event : list) {
            // An id joins eventIds only when the server reply succeeds, so an event whose report
            // failed is picked up again the next time a list arrives.
            if (!worker.eventIds.contains(event.eventId) && Utils.hasEventEnded(event) && event.accepted == 1) {
                long eventId = event.eventId;
                // report server that event uploaded
                worker.appComponent.getDbRepo().reportUploadCompleted(eventId, new EventUploadedCallback(this, eventId));
            }
        }
    }
}
