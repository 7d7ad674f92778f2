/*
 * Carries one event through its getInvites request, so a successful response reaches
 * reconcileEvent paired with that event. onError does nothing, which leaves that event
 * unreconciled.
 */
package com.evlarix.veri.tasks;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.InvitesAndGuests;
import com.evlarix.veri.model.Event;

class ReconcileCallback extends Callback<InvitesAndGuests> {
    final ReconcileContactNamesTask owner;
    final Event event;
    ReconcileCallback(ReconcileContactNamesTask owner, Event event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void onSuccess(InvitesAndGuests result, Object... args) {
        owner.reconcileEvent(result, event);
    }

    @Override
    public void onError(String message) {

    }
}
