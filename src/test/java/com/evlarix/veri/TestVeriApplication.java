package com.evlarix.veri;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.core.content.FileProvider;

import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsClient;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.stubs.StandInServer;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric runs this in place of VeriApplication (it looks for Test + the Application's name):
 * the app talks to the stand-in server, the normal permissions the manifest asks for are granted
 * first, as a device does at install, and what the app tracks goes nowhere, since the analytics
 * service (Segment) can't be had here. Each test is a new process for the app, so state kept in
 * static fields by libraries and by the upload store is dropped.
 */
public class TestVeriApplication extends VeriApplication {
    @Override
    public void onCreate() {
        StandInServer.start(); // sets the server's address, which onCreate reads
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE);
        try { // FileProvider keeps the folders of the first test's app in a static cache
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field uploads = PhotoUploadDatabase.class.getDeclaredField("sInstance"); // opened on the last test's app
            uploads.setAccessible(true);
            uploads.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        Analytics.setClient(new AnalyticsClient() {
            public void identify(long userID) { }
            public void identifyTraits(Map<String, Object> traitsMap) { }
            public void track(AnalyticsEvent trackedEvent) { }
            public Map<String, Object> buildEventProperties(Event event) { return new HashMap<>(); }
            public void flush() { }
        });
    }
}
