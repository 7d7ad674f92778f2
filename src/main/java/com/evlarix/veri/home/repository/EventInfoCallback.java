/*
 * Delivers the result of the lookup started by HomeActivityRepository.getEventInfo to that call's
 * LiveData. Success sends code 1 with the event. Failure sends code 2 with a fixed message, and
 * the server's message goes only to the log.
 */
package com.evlarix.veri.home.repository;

import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.Resource;

class EventInfoCallback extends Callback<Event> {

    final MutableLiveData liveData;
    final HomeActivityRepository repository;

    EventInfoCallback(final HomeActivityRepository repository, final MutableLiveData liveData) {
        this.repository = repository;
        this.liveData = liveData;
    }

    @Override
    public void onError(final String message) {
        // Both paths use setValue, so they must run on the main thread.
        liveData.setValue(new Resource(2, null,
            "Oops! Something went wrong. Please try again later."));
        AppLogger.logError(repository.tag, "error getting event info as host: " + message);
    }

    @Override
    public void onSuccess(final Event event, final Object... extra) {
        liveData.setValue(new Resource(1, event, null));
    }
}
