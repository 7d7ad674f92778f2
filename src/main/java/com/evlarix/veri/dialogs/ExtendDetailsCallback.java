/*
 * First step of an extension: receives the event fetched by requestExtension and passes it to
 * submitExtension.
 */
package com.evlarix.veri.dialogs;

import android.widget.Toast;

import com.evlarix.veri.R;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

class ExtendDetailsCallback extends Callback<Event> {
    final ExtendAutoShareFragment fragment;

    ExtendDetailsCallback(ExtendAutoShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Event event, Object... params) {
        fragment.submitExtension(event);
    }

    @Override
    public void onError(String errorMessage) {
        // On failure only a short toast is shown; no edit is sent, and unlike
        // ExtendResultCallback, oa() is not called.
        Toast.makeText(fragment.context, fragment.a(R.string.general_api_err), Toast.LENGTH_SHORT)
                .show();
    }
}
