/*
 * Checks the app's API service end to end against a local test server. Each test signs a user up
 * and in through SignedInUser, then makes ApiService calls whose asynchronous callbacks are caught
 * by the Result helper and polled with waitFor. The first test reads the feed's Etag from the
 * callback extras, then checks that a file sent through the app's cloud storage shows up in the
 * event's feed under its uploader. The second test checks that the stored token is accepted, and
 * that once the server has deleted the session the next call fails, clears the account and opens
 * the start screen marked as an expired token.
 */
package com.evlarix.veri.api;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.api.dto.AssetsResponse;
import com.evlarix.veri.api.dto.CountResponse;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The server layer against the stand-in server: token, Etag, errors (the sign-up token: OnboardingActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    /**
     * Runs when JUnit builds the test instance, which happens once per test method, so the server
     * is up before setUp runs.
     */
    private final StandInServer server = StandInServer.start();
    private VeriApplication app;
    private ApiService api;

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        // The service comes from the application's components rather than being built here, so its
        // calls carry the token the app stored at sign-in.
        api = app.getComponents().getDataRepo();
    }

    /** Collects what a Callback receives: [result, extras] or the error text. */
    private static class Result<T> extends Callback<T> {
        /**
         * Volatile because a callback may fire on another thread while the test thread polls
         * done().
         */
        volatile Object[] success;
        volatile String error;

        @Override
        public void onSuccess(T result, Object... args) {
            // Keeps the result at index 0 and the whole varargs array at index 1, so callers cast
            // success[1] to Object[] before indexing into the extras.
            success = new Object[]{result, args};
        }

        @Override
        public void onError(String message) {
            error = message;
        }

        /**
         * Either callback counts as completion, so a failing call ends the wait too, and the test
         * then checks error instead of hanging.
         */
        boolean done() {
            return success != null || error != null;
        }
    }

    @Test
    public void feedEtagReachesTheCallerAndAnUploadReachesTheFeed() throws Exception {
        SignedInUser user = SignedInUser.signUp("Bo Day").signIn();
        // Unix seconds. The event runs from a minute ago to an hour ahead, so its time window
        // covers the upload made below.
        long now = System.currentTimeMillis() / 1000;
        long eventId = server.call("POST", "/v2/event", user.token, "{\"name\":\"Picnic\",\"type\":\"party\",\"start_time\":"
                + (now - 60) + ",\"end_time\":" + (now + 3600) + "}").getAsJsonObject().get("id").getAsLong();

        Result<AssetsResponse> first = new Result<>();
        api.getFeedPage(eventId, 0, 20, "desc", "", first);
        waitFor(first::done);
        // The first extra passed with the feed result is read as the Etag string.
        String firstEtag = (String) ((Object[]) first.success[1])[0];

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        List<String> uploaded = new ArrayList<>();
        // The upload goes through the app's storage component, with the user id and the event id
        // built into the key. The second feed page is then expected to hold exactly one asset
        // owned by this user.
        app.getComponents().getStorage().upload("v4/image/" + user.id + "/manual/u-1_" + eventId + "_1700000000000_4_3_null_null_.jpg",
                photo, 0, new CloudStorage.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        uploaded.add("ok");
                    }

                    @Override
                    public void onError(String message) {
                        uploaded.add(message);
                    }

                    @Override
                    public void onRetry() {
                    }
                });
        // uploaded.get(0) throws if no callback has fired yet.
        assertEquals("ok", uploaded.get(0)); // called back before upload returned

        Result<AssetsResponse> second = new Result<>();
        api.getFeedPage(eventId, 0, 20, "desc", "", second);
        waitFor(second::done);

        assertFalse(firstEtag.isEmpty());
        // The event was created empty in this test, so the single asset must be the one just
        // uploaded.
        assertEquals(1, ((AssetsResponse) second.success[0]).assets.size());
        assertEquals(user.id, ((AssetsResponse) second.success[0]).assets.get(0).userId);
    }

    @Test
    public void theStoredTokenIsSentAndARefusedOneSignsTheUserOut() throws Exception {
        String token = SignedInUser.signUp("Bo Day").signIn().token;
        Result<CountResponse> accepted = new Result<>();
        api.getNotificationCount(accepted); // the stored token goes with the call
        waitFor(accepted::done);
        assertNull(accepted.error);
        // Deletes the session directly on the server, so the token the app still holds is refused
        // on its next call.
        server.call("DELETE", "/v1/session", token, null);

        Result<CountResponse> count = new Result<>();
        api.getNotificationCount(count);
        waitFor(count::done);

        // A refused token has three effects that are all checked: the call reports an error, the
        // stored account is cleared, and StartActivity is launched with key_token_expired set.
        assertNotNull(count.error);
        assertNull(app.getComponents().getUserRepo().getAccount());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("key_token_expired", false));
    }
}
