/*
 * Foreground state for the whole process, kept in one shared instance that receives activity
 * lifecycle callbacks. Only the resume and pause callbacks change state; the other callbacks do
 * nothing.
 */
package com.evlarix.veri.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells whether the app is in the foreground: an activity resumed means foreground; the app goes
 * to the background when no activity has resumed again half a second after the last pause.
 */
public class ProcessLifecycle implements Application.ActivityLifecycleCallbacks {
    private static final long BACKGROUND_DELAY_MS = 500;
    private static final ProcessLifecycle instance = new ProcessLifecycle();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground;
    /**
     * The app counts as in the background until the first activity resumes, because paused starts
     * true and foreground starts false.
     */
    private boolean paused = true;

    public static ProcessLifecycle getInstance() {
        return instance;
    }

    /**
     * The context is not used; both overloads return the same instance.
     */
    public static ProcessLifecycle getInstance(Context context) {
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isInBackground() {
        return !foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Drops the check queued by an earlier pause, so only the latest pause's check runs; this
        // handler is used for nothing else.
        handler.removeCallbacksAndMessages(null);
        // For example, a pause at 0 ms followed by a resume at 200 ms: the check at 500 ms finds
        // paused false and the app stays in the foreground.
        handler.postDelayed(() -> {
            if (paused) {
                foreground = false;
            }
        }, BACKGROUND_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
