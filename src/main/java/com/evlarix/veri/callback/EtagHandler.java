/*
 * Relays an EventTypeAssets result to a Callback. On error it passes only the message, dropping
 * the status code. On success it passes the body and the value of the response's Etag header.
 */
package com.evlarix.veri.callback;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.EventTypeAssets;

class EtagHandler extends RetrofitCallback<EventTypeAssets> {
    final ApiClient apiClient;
    final Callback callback;

    EtagHandler(ApiClient apiClient, Callback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    public void onError(int statusCode, String message) {
        callback.onError(message);
    }

    @Override
    public void onSuccess(EventTypeAssets body, i.u<EventTypeAssets> response) {
        // Starts as an empty string rather than null, so when no header matches the callback still
        // gets a non-null second argument.
        String etag = "";
        for (String header : response.d().a()) {
            // equalsIgnoreCase matches any capitalisation of "Etag". A later match
            // overwrites an earlier one.
            if (header.equalsIgnoreCase("Etag")) {
                etag = response.d().b(header);
            }
        }

        callback.onSuccess(body, etag);
    }
}
