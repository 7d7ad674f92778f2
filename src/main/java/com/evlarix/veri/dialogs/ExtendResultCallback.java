/*
 * Final step of an extension: handles the editEvent reply, with both outcomes ending in oa().
 */
package com.evlarix.veri.dialogs;

import android.widget.Toast;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

class ExtendResultCallback extends Callback<Event> {
    final ExtendAutoShareFragment fragment;

    ExtendResultCallback(ExtendAutoShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Event value, Object... params) {
        AppLogger.logInfo(fragment.logTag, "end time extended: " + fragment.endTime.getTimeInMillis());
        // The listener gets the server's endTime in seconds, not the local Calendar value logged
        // above in milliseconds.
        fragment.listener.onEndTimeChanged(value.endTime);
        fragment.oa();
    }

    @Override
    public void onError(String errorMessage) {
        // Failure shows a short toast and skips the listener.
        Toast.makeText(fragment.context, fragment.a(R.string.general_api_err), Toast.LENGTH_SHORT)
                .show();
        fragment.oa();
    }
}
