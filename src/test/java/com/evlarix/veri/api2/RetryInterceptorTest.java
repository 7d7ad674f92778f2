/*
 * Checks that RetryInterceptor, added to an OkHttp client, answers a 503 from a mock server by
 * sending the request again. The caller then sees only the second, successful response.
 */
package com.evlarix.veri.api2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RetryInterceptorTest {

    @Test
    public void serverErrorIsClosedAndRetried() throws Exception {
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        web.enqueue(new MockResponse().setBody("done"));
        web.start();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryInterceptor()).build();

        try (Response response = client.newCall(new Request.Builder().url(web.url("/")).build()).execute()) {
            assertEquals(200, response.code());
            assertEquals("done", response.body().string());
        }
        // The server records two requests: the 503 attempt and the retry.
        assertEquals(2, web.getRequestCount());
        web.shutdown();
    }
}
