package com.evlarix.veri.api2;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Splits a Retrofit result into a 2xx reply with its raw response, and everything else. A non-2xx
 * reply gives its status and the text of its error body; a failed call gives -1 and the
 * exception's message.
 */
public abstract class BaseCallback<T> implements Callback<T> {

    final String tag = "ApiServiceImpl";

    public abstract void onSuccess(T body, Response<T> rawResponse);

    public abstract void onFailure(int statusCode, String message);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response.body(), response);
        } else {
            String message = null;
            try {
                if (response.errorBody() != null) {
                    message = response.errorBody().string();
                }
            } catch (IOException e) {
                message = e.getMessage();
            }
            if (message == null || message.isEmpty()) {
                message = response.code() + " " + response.message();
            }
            onFailure(response.code(), message);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(-1, String.valueOf(t.getMessage()));
    }
}
