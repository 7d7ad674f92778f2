/*
 * Logs whether loading the event image succeeded or failed, under the fragment's log tag; it keeps
 * the fragment only to read that tag.
 */
package com.evlarix.veri.createevent;

import android.util.Log;

import c.d.a.l;

class ImageLoadCallback implements l {

    final CreateEventImageFragment fragment;

    ImageLoadCallback(CreateEventImageFragment fragment) {
        this.fragment = fragment;
    }

    // Called when the event image fails to load
    @Override
    public void a() {
        Log.i(fragment.logTag, "error loading event image");
    }

    @Override
    public void onSuccess() {
        Log.i(fragment.logTag, "success loading event image");
    }
}
