/*
 * Watches one request started by observeEventState and forwards its outcome to that call's
 * mediator and to the view model's shared progress and error LiveData. Code 3 shows progress. Code
 * 1 emits the event and hides progress. Code 2 hides progress and sends the message. After success
 * or error the source is removed; any other code is ignored and leaves the source attached.
 */
package com.evlarix.veri.home.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.Resource;

class ResourceObserver implements Observer<Resource<Event>> {

    final HomeFeedViewModel viewModel;

    final MediatorLiveData mediator;
    final LiveData source;

    ResourceObserver(final HomeFeedViewModel viewModel, final MediatorLiveData mediator,
        final LiveData source) {
        this.viewModel = viewModel;
        this.mediator = mediator;
        this.source = source;

    }

    @Override
    public void onChanged(final Resource<Event> resource) {
        switch (resource.getCode()) {
            case 3: { // loading
                viewModel.progressLiveData.setValue(true);
                break;
            }
            case 1: { // success
                mediator.setValue(new com.evlarix.veri.viewmodel.Event(resource.getData()));
                viewModel.progressLiveData.setValue(false);
                mediator.removeSource(source);
                break;
            }
            case 2: { // error
                viewModel.progressLiveData.setValue(false);
                viewModel.errorLiveData.setValue(new com.evlarix.veri.viewmodel.Event(resource.getMessage()));
                mediator.removeSource(source);
                break;
            }
        }
    }
}
