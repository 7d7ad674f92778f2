/*
 * Passes one stored event to selectedEventMediator and then detaches the source. Later changes to
 * that stored event therefore do not produce another selection.
 */
package com.evlarix.veri.home.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.evlarix.veri.model.Event;

class EventObserver implements Observer<Event> {

    final HomeFeedViewModel viewModel;
    final LiveData source;

    EventObserver(final HomeFeedViewModel viewModel, final LiveData source) {
        this.viewModel = viewModel;
        this.source = source;
    }

    @Override
    public void onChanged(final Event event) {
        viewModel.selectedEventMediator.setValue(new com.evlarix.veri.viewmodel.Event(event));
        viewModel.selectedEventMediator.removeSource(source);
    }
}
