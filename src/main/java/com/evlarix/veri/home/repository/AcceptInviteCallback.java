/*
 * Reacts to the server's reply when an invite is accepted through
 * HomeActivityRepository.acceptInvite. On success it stores the event locally and publishes it
 * with code 1 on that call's LiveData. On failure it publishes code 2 with a fixed message for the
 * user.
 */
package com.evlarix.veri.home.repository;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.result.events.EventsRepository;

class AcceptInviteCallback extends Callback<Event> {

    final MutableLiveData liveData;
    final HomeActivityRepository repository;

    AcceptInviteCallback(final HomeActivityRepository repository, final MutableLiveData liveData) {
        this.repository = repository;
        this.liveData = liveData;
    }

    @Override
    public void onError(final String message) {
        AppLogger.logError(repository.tag, "error accepting invite: " + message);
        // setValue is only allowed on the main thread, so this path relies on onError being
        // delivered there.
        liveData.setValue(new Resource(2, null,
            "Oops! Something went wrong. Please try again later."));
    }

    @Override
    public void onSuccess(final Event event, final Object... extra) {
        // The insert runs on a worker thread. postValue comes after it, so observers are only told
        // once the event is stored.
        AsyncTask.execute(() -> {
            final EventsRepository eventsRepository = EventsRepository.getInstance();
            eventsRepository.insertEvent(event);
            liveData.postValue(new Resource(1, event, null));
        });
    }
}
