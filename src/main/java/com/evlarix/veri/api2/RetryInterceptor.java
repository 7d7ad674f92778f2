/*
 * OkHttp interceptor that repeats a request when it times out or gets a 5xx status, sleeping 1, 2,
 * 4, 8 and then 16 seconds before each repeat. executeRequest turns every attempt into a Result
 * holding either the response or the IOException. Result.isRetryable decides whether to try again,
 * and intercept returns the last response or rethrows the last exception. Any other IOException,
 * or a status below 500, ends the loop at that attempt.
 */
package com.evlarix.veri.api2;

import android.util.Log;

import com.evlarix.veri.VeriLog;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    final String tag = "RetryInterceptor";
    /**
     * Extra attempts after the first, so a request is sent at most six times and sleeps at most 31
     * seconds in total.
     */
    private int maxRetries = 5;

    public RetryInterceptor() {
    }

    private class Result {
        Response response;
        IOException exception;

        Result(Response response, IOException exception) {
            this.response = response;
            this.exception = exception;
        }

        // Timeouts and 5xx server errors are worth retrying
        public boolean isRetryable() {
            if (exception != null) {
                return exception instanceof SocketTimeoutException;
            } else {
                return response != null && response.code() >= 500 &&
                        response.code() < 600;
            }
        }
    }


    private Result executeRequest(Request request, Chain chain) {
        Response response;
        try {
            response = chain.proceed(request);
            Log.i(tag, "response: " + response);
        } catch (IOException exception) {
            return new Result(null, exception);
        }

        return new Result(response, null);
    }

    /**
     * Sleeps pow seconds. An interrupt ends the sleep early and is printed, and the retry goes
     * ahead.
     */
    private void backoff(int pow) {
        try {
            Thread.sleep(pow * 1000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Result result = executeRequest(request, chain);

        if(result.isRetryable()) {
            double pow;
            for(int i = 0; i < maxRetries; i++) {
                // Exponential backoff: 1, 2, 4, ... seconds
                pow = Math.pow(2.0, i);
                backoff((int) pow);

                VeriLog.logInfo(tag, "Retrying #" + i + " request: " +
                        request.url().toString() + " after sleeping for:" +
                        pow + " seconds");
                // The previous response must be closed before chain.proceed runs again, or OkHttp
                // rejects the new call while the old body is open.
                if (result.response != null) {
                    result.response.close();
                }
                result = executeRequest(request, chain);
                if(!result.isRetryable()) {
                    break;
                }
            }
        }

        // The result can still hold a 5xx response after all retries; it is returned as is.
        if(result.response == null) {
            throw result.exception;
        } else {
            return result.response;
        }
    }
}
