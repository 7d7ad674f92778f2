/*
 * Feeds the outcome of an add-guest request into the z it was given: success passes b a Resource
 * with code 1 and no data, and an error passes one with code 2 carrying the description.
 */
package com.evlarix.veri.guestlist.data;

import androidx.lifecycle.z;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.result.Resource;

class GuestAddCallback extends Callback<Void> {
    final GuestRepository source;
    final z result;
    GuestAddCallback(GuestRepository source, z result) {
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
