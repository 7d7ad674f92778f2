/*
 * Relays an Event result to a Callback. Errors pass only the message, without the status code, and
 * success passes the body alone, without the response headers.
 */
package com.evlarix.veri.callback;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

class ItemResponseHandler extends RetrofitCallback<Event> {
    final ApiClient apiClient;
    final Callback callback;

    ItemResponseHandler(ApiClient apiClient, Callback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    public void onError(int statusCode, String message) {
        callback.onError(message);
    }

    @Override
    public void onSuccess(Event body, i.u<Event> response) {
        callback.onSuccess(body);
    }
}
