/*
 * Records the device's current default time zone in the misc store, then hands that store to
 * createEventViewModel's setResources, which emits its first type selection from it.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.ServiceLocator;

import java.util.TimeZone;

class TimeZoneUpdater implements Runnable {
    final CreateEventViewModel2 viewModel;
    final ServiceLocator event;

    TimeZoneUpdater(CreateEventViewModel2 viewModel, ServiceLocator event) {
        this.viewModel = viewModel;
        this.event = event;
    }

    @Override
    public void run() {
        event.getMiscStore().setTimeZone(TimeZone.getDefault());
        viewModel.createEventViewModel.setResources(event.getMiscStore());
    }
}
