/*
 * Feeds the outcome of a remove-guest request into the z it was given: success passes b a Resource
 * with code 1 and nothing else, and an error passes a Resource with code 2 and the description.
 */
package com.evlarix.veri.guestlist.data;

import androidx.lifecycle.z;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.result.Resource;

class GuestRemoveCallback extends Callback<Void> {
    final GuestRepository source;
    final z result;
    GuestRemoveCallback(GuestRepository source, z result) {
        this.source = source;
        this.result = result;
    }

    @Override
    public void onError(String desc) {
        result.b(new Resource(2, null, desc));
    }

    @Override
    public void onSuccess(final Void nothing, final Object... additionalData) {
        result.b(new Resource(1, null, null));
    }
}
