/*
 * Handles the server's reply to HomeActivityRepository.ignoreEvent. Failure publishes code 2 with
 * the server's message on the caller's LiveData. Success leaves that LiveData unchanged and asks
 * EventsRepository to refresh its events.
 */
package com.evlarix.veri.home.repository;

import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.result.events.EventsRepository;

class IgnoreEventCallback extends Callback<Event> {

    final MutableLiveData liveData;
    final HomeActivityRepository repository;

    IgnoreEventCallback(final HomeActivityRepository repository, final MutableLiveData liveData) {
        this.repository = repository;
        this.liveData = liveData;
    }

    @Override
    public void onError(final String message) {
        AppLogger.logError(repository.tag, "error ignoring event: " + message);
        liveData.setValue(new Resource(2, null, message));
    }

    @Override
    public void onSuccess(final Event event, final Object... extra) {
        EventsRepository.getInstance().refreshEvents();
    }
}
