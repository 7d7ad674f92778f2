package com.evlarix.veri.createevent;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsClient;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A host signed up on the stand-in server and stored in the app, as after onboarding. */
public class HostSession {
    public final StandInServer server = StandInServer.start();
    public final String token;

    /** A new user on each call (the stand-in server keeps its users for the whole run). */
    public HostSession(VeriApplication app, String name) {
        String phone = "0044" + (7000000000L + System.nanoTime() % 1000000000L);
        // a normal permission, granted on a device at install (Segment checks it)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // spinners report a selection after layout, as on a device (not at once from setSelection)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Analytics.setClient(new AnalyticsClient() { // no Segment traffic from the tests
            public void identify(long userID) { }
            public void identifyTraits(Map<String, Object> traitsMap) { }
            public void track(AnalyticsEvent trackedEvent) { }
            public Map<String, Object> buildEventProperties(Event event) { return new HashMap<>(); }
            public void flush() { }
        });
        token = server.signUp(name, phone);
        // the switches the create flow must keep when it saves the e-mail
        server.call("PUT", "/v2/user", token, "{\"name\":\"" + name + "\",\"notify_on_upload\":true,\"wifi_only\":true}");
        UserProfile profile = new Gson().fromJson(server.call("GET", "/v2/user", token, null), UserProfile.class);
        app.getComponents().getUserRepo().setAccountFromLogin(profile, token, false);
    }

    /** Lets background answers arrive on the main looper until the condition holds (or 10 s pass). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
