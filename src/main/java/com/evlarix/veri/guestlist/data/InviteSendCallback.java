/*
 * Reports the outcome of sending invites into its z: success passes b a Resource with code 1, and
 * any error passes a Resource with code 2 whose message is a fixed retry text rather than the
 * error description.
 */
package com.evlarix.veri.guestlist.data;

import androidx.lifecycle.z;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.result.Resource;

class InviteSendCallback extends Callback<Void> {
    final InviteRepository repository;
    final z result;

    InviteSendCallback(
            InviteRepository repo,
            z result){
        this.repository = repo;
        this.result = result;
    }

    @Override
    public void onError(String desc) {
        result.b(new Resource(2, null, "Error sending invites, please try again later"));
    }

    @Override
    public void onSuccess(final Void nothing, final Object... additionalData) {
        result.b(new Resource(1, null, null));
    }
}
