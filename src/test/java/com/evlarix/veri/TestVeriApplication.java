package com.evlarix.veri;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.core.content.FileProvider;

import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsClient;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.model.Event;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric runs this in place of VeriApplication (it looks for Test + the Application's name):
 * the normal permissions the manifest asks for are granted first, as a device does at install, and
 * what the app tracks goes nowhere, since the analytics service (Segment) can't be had here. Each
 * test is a new process for the app, so library state kept in static fields is dropped.
 */
public class TestVeriApplication extends VeriApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE);
        super.onCreate();
        try { // FileProvider keeps the folders of the first test's app in a static cache
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Analytics.setClient(new AnalyticsClient() {
            public void identify(long userID) { }
            public void identifyTraits(Map<String, Object> traitsMap) { }
            public void track(AnalyticsEvent trackedEvent) { }
            public Map<String, Object> buildEventProperties(Event event) { return new HashMap<>(); }
            public void flush() { }
        });
    }
}
