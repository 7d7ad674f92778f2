package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for firebase-crashlytics (the artifact is not served here): the members the app calls,
 * writing the breadcrumbs and recorded exceptions to the Android log instead of the crash service.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
