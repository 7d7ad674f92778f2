/*
 * Rebuilds the home feed each time the repository's events list changes. The raw list is first
 * published unchanged on eventListLiveData from the main thread. Sorting and feed building then
 * run on a worker thread, which is why the result is sent with postValue.
 */
package com.evlarix.veri.home.viewmodel;

import android.os.AsyncTask;

import androidx.lifecycle.Observer;

import com.evlarix.veri.model.Event;

import java.util.List;

class ChangedListObserver implements Observer<List<Event>> {

    final HomeFeedViewModel viewModel;

    ChangedListObserver(final HomeFeedViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onChanged(final List<Event> events) {
        System.out.println("jkr onchanged: " + events);

        viewModel.eventListLiveData.setValue(new com.evlarix.veri.viewmodel.Event(events));
        AsyncTask.execute(() -> {
            final List<Event> orderedEvents = viewModel.sortEvents(events);
            viewModel.feedItems.postValue(viewModel.buildFeed(orderedEvents));
        });
    }
}
