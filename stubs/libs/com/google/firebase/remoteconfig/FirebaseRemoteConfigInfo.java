package com.google.firebase.remoteconfig;

/**
 * Stand-in for firebase-config (the artifact is not served here): the settings of
 * the local FirebaseRemoteConfig.
 */
public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings();

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
