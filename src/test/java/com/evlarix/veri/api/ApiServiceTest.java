package com.evlarix.veri.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.api.dto.AssetsResponse;
import com.evlarix.veri.api.dto.CountResponse;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.CreateEventRequest;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.onboarding.repository.OnboardingRepository;
import com.evlarix.veri.repository.TaggedValue;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The server layer against the stand-in server: token, Etag, errors. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private static StandInServer server;
    private VeriApplication app;
    private ApiService api;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
    }

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        api = app.getComponents().getDataRepo();
    }

    /** Results come on the main thread: runs it until the value is there. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no result");
    }

    private static <T> TaggedValue<T> awaitDone(LiveData<TaggedValue<T>> live) throws InterruptedException {
        live.observeForever(v -> { });
        return await(() -> live.getValue() != null && live.getValue().getCode() != 0 && live.getValue().getCode() != 3 ? live.getValue() : null);
    }

    /** Collects what a Callback receives: [result, extras] or the error text. */
    private static class Result<T> extends Callback<T> {
        volatile Object[] success;
        volatile String error;

        @Override
        public void onSuccess(T result, Object... args) {
            success = new Object[]{result, args};
        }

        @Override
        public void onError(String message) {
            error = message;
        }

        Object done() {
            return success != null ? success : error;
        }
    }

    private String signIn(String phone) {
        String token = server.signUp("Bo Day", phone);
        UserProfile profile = new UserProfile();
        profile.userId = server.call("GET", "/v2/user", token, null).getAsJsonObject().get("id").getAsLong();
        profile.name = "Bo Day";
        profile.phone = phone;
        app.getComponents().getUserRepo().setAccountFromLogin(profile, token, false);
        return token;
    }

    private JsonObject createEvent(String token, String hash) {
        long now = System.currentTimeMillis() / 1000;
        return server.call("POST", "/v2/event", token, "{\"name\":\"Picnic\",\"type\":\"party\",\"hash\":\"" + hash
                + "\",\"start_time\":" + (now - 60) + ",\"end_time\":" + (now + 3600) + ",\"host_names\":[\"Bo\"]}").getAsJsonObject();
    }

    @Test
    public void signUpStoresTheTokenAndLaterCallsSendIt() throws Exception {
        String phone = "00447700900101";
        File avatar = File.createTempFile("avatar", ".jpg");
        OnboardingRepository onboarding = new OnboardingRepository(app.getComponents());
        onboarding.setPhoneNumber(phone);
        onboarding.setClientId("client-1");
        onboarding.setName("Ann Lee");
        onboarding.setAvatarPath(avatar.getPath());

        assertEquals(1, awaitDone(onboarding.lookupAccount()).getValue().action);
        assertEquals(1, awaitDone(onboarding.verifyCode(Integer.parseInt(server.lastSmsCode(phone)))).getCode());
        assertEquals(1, awaitDone(onboarding.createAccount()).getCode());

        AccountData account = app.getComponents().getUserRepo().getAccount();
        assertNotNull(account.accessToken);
        assertEquals(phone, server.call("GET", "/v2/user", account.accessToken, null).getAsJsonObject().get("phone").getAsString());
        Result<CountResponse> count = new Result<>();
        api.getUserPhoneInfo(count); // refused without the token
        await(count::done);
        assertNull(count.error);
    }

    @Test
    public void feedEtagReachesTheCallerAndChangesWithAnUpload() throws Exception {
        String token = signIn("00447700900102");
        long eventId = createEvent(token, "").get("id").getAsLong();
        long userId = app.getComponents().getUserRepo().getAccount().id;

        Result<AssetsResponse> first = new Result<>();
        api.getFeedPage(eventId, 0, 20, "desc", "", first);
        await(first::done);
        String firstEtag = (String) ((Object[]) first.success[1])[0];

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        List<String> uploaded = new ArrayList<>();
        app.getComponents().getStorage().upload("v4/image/" + userId + "/manual/u-1_" + eventId + "_1700000000000_4_3_null_null_.jpg",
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
        assertEquals("ok", uploaded.get(0)); // called back before upload returned

        Result<AssetsResponse> second = new Result<>();
        api.getFeedPage(eventId, 0, 20, "desc", "", second);
        await(second::done);
        String secondEtag = (String) ((Object[]) second.success[1])[0];

        assertFalse(firstEtag.isEmpty());
        assertNotEquals(firstEtag, secondEtag);
        assertEquals(1, ((AssetsResponse) second.success[0]).assets.size());
        assertEquals(userId, ((AssetsResponse) second.success[0]).assets.get(0).userId);
    }

    @Test
    public void serverErrorReachesOnError() throws Exception {
        String token = signIn("00447700900103");
        String hash = createEvent(token, "").get("hash").getAsString();
        CreateEventRequest request = new CreateEventRequest();
        request.name = "Second picnic";
        request.type = "party";
        request.hash = hash;
        request.hostNames = new ArrayList<>();

        Result<Event> result = new Result<>();
        api.createEvent(request, result);
        await(result::done);

        assertNull(result.success);
        assertEquals("HASH_ALREADY_TAKEN", result.error);
    }

    @Test
    public void refusedTokenSignsTheUserOut() throws Exception {
        String token = signIn("00447700900104");
        server.call("DELETE", "/v1/session", token, null);

        Result<CountResponse> count = new Result<>();
        api.getUserPhoneInfo(count);
        await(count::done);

        assertNotNull(count.error);
        assertNull(app.getComponents().getUserRepo().getAccount());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("key_token_expired", false));
    }
}
