package com.evlarix.veri.api2;

import retrofit2.Response;

/**
 * Hands the body of a 2xx reply to the app's Callback, and any failure to its onError.
 */
public class ApiCallback<T> extends BaseCallback<T> {

    private final com.evlarix.veri.api.Callback<T> callback;

    public ApiCallback(com.evlarix.veri.api.Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T body, Response<T> rawResponse) {
        callback.onSuccess(body);
    }

    @Override
    public void onFailure(int statusCode, String message) {
        callback.onError(message);
    }
}
