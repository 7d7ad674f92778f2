package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for firebase-config (the artifact is not served here): the members the app calls, kept
 * locally. Values come from the fetched values (setFetchedValues plays the server's answer);
 * fetch completes at once and activate makes the fetched values active.
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();
    private boolean fetchedPending;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The values the next fetch returns, as the config server would hold them. */
    public synchronized void setFetchedValues(Map<String, String> values) {
        fetched.clear();
        fetched.putAll(values);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        fetchedPending = true;
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        if (!fetchedPending) {
            return Tasks.forResult(false);
        }
        fetchedPending = false;
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return DEFAULT_VALUE_FOR_STRING;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }
}
