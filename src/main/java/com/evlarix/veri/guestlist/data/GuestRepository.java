/*
 * Starts add and remove requests for the guests of one event through the ServiceLocator's database
 * repo, and returns a z for each call that the matching callback updates later.
 */
package com.evlarix.veri.guestlist.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.z;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.result.Resource;

/**
 * Adds guests to and removes guests from an event.
 */

public class GuestRepository {

    ServiceLocator service;
    long eventId;

    public GuestRepository(ServiceLocator service, long eventId) {
        this.service = service;
        this.eventId = eventId;
    }

    public LiveData<Resource<Void>> addGuest(long guestId) {
        // Each call makes its own z, so two requests never share a result. The z is given an empty
        // Resource before the request is issued, ahead of whatever the callback sets.
        final z result = new z<>();
        result.b(new Resource<>());
        service.getDbRepo().addGuest(eventId, guestId, new GuestAddCallback(this, result));
        return result;
    }

    public LiveData<Resource<Void>> removeGuest(long guestId) {
        final z result = new z<>();
        result.b(new Resource<>());
        service.getDbRepo().removeGuest(eventId, guestId, new GuestRemoveCallback(this, result));
        return result;
    }
}
