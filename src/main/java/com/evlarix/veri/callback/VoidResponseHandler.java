/*
 * Relays a bodiless result to a Callback. An error passes only its message, without the status
 * code, and success passes the body, which is Void.
 */
package com.evlarix.veri.callback;

import com.evlarix.veri.api.Callback;

class VoidResponseHandler extends RetrofitCallback<Void> {
    final ApiClient apiClient;
    final Callback callback;

    VoidResponseHandler(ApiClient apiClient, Callback callback) {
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
