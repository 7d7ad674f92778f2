package com.google.firebase.remoteconfig;

/**
 * Stand-in for firebase-config (the artifact is not served here): the settings the app reads,
 * with the library's default minimum fetch interval of 12 hours.
 */
public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds = 43200L;

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }
}
