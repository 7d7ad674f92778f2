package com.evlarix.veri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A user signed up on the stand-in server under a new phone number (the server keeps its users for
 * the whole run), and the waits that let the server's answers reach the app's main thread.
 */
public final class SignedInUser {
    private static int nextPhone = 100000;
    public final StandInServer server = StandInServer.start();
    public final String phone;
    public final String token;
    public final long id;

    private SignedInUser(String name) {
        phone = "00447911" + nextPhone++;
        token = server.signUp(name, phone);
        id = server.call("GET", "/v2/user", token, null).getAsJsonObject().get("id").getAsLong();
    }

    /** Signs a new user up on the server; the app does not hold the account yet. */
    public static SignedInUser signUp(String name) {
        return new SignedInUser(name);
    }

    /** Stores this user as the app's account, as onboarding leaves it. */
    public SignedInUser signIn() {
        UserProfile profile = new Gson().fromJson(server.call("GET", "/v2/user", token, null), UserProfile.class);
        ((VeriApplication) RuntimeEnvironment.getApplication()).getComponents().getUserRepo()
                .setAccountFromLogin(profile, token, false);
        return this;
    }

    /** Lets background work and the server's answers reach the main thread until the condition holds (fails after 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            idleFor(50, 20);
            met = condition.getAsBoolean();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited 10 s in vain", met);
    }

    /** Lets background work and the server's answers reach the main thread for two seconds of its clock. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            idleFor(100, 30);
        }
    }

    private static void idleFor(long clockMillis, long realMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
        try {
            Thread.sleep(realMillis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
