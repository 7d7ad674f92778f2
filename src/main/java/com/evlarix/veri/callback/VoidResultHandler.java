/*
 * Relays a bodiless result to a Callback. An error forwards only its message, and success forwards
 * the Void body without the response.
 */
package com.evlarix.veri.callback;

import com.evlarix.veri.api.Callback;

class VoidResultHandler extends RetrofitCallback<Void> {
    final ApiClient apiClient;
    final Callback callback;

    VoidResultHandler(ApiClient apiClient, Callback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    public void onError(int statusCode, String message) {
        callback.onError(message);
    }

    @Override
    public void onSuccess(Void body, i.u<Void> response) {
        callback.onSuccess(body);
    }
}
