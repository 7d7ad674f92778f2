/*
 * Passes the outcome of loading an event's guests and invites into the z given at construction:
 * onSuccess hands b a Resource with code 1 and the loaded data, and onError hands it one with code
 * 2 and the message.
 */
package com.evlarix.veri.guestlist.data;

import androidx.lifecycle.z;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.GuestsAndInvites;
import com.evlarix.veri.result.Resource;

class ContactsLoadCallback extends Callback<GuestsAndInvites> {
    final InviteRepository repository;
    final z result;

    ContactsLoadCallback(
            InviteRepository repo,
            z result){
        this.repository = repo;
        this.result = result;
    }

    @Override
    public void onSuccess(final GuestsAndInvites tags, final Object... additionalData) {
        result.b(new Resource(1, tags, null));

    }

    @Override
    public void onError(final String message) {
        result.b(new Resource(2, null, message));
    }
}
