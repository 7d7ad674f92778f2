/*
 * Records every activity as it is created and drops it again when it is destroyed, so that callers
 * can reach all live activities at once. VeriApplication registers the single shared instance for
 * lifecycle callbacks. getActivities hands out a snapshot of the weak references. Only creation
 * and destruction change the list; the other callbacks are empty.
 */
package com.evlarix.veri;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps weak references to the live activities, so they can be finished together.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker instance = new ActivityTracker();

    /**
     * An entry whose activity has been collected stays here until the next onActivityDestroyed
     * sweeps it, so getActivity on an entry can return null.
     */
    private final List<ActivityRef> activities = new ArrayList<>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    public List<ActivityRef> getActivities() {
        // Returns a copy, so later create or destroy callbacks cannot change a list the caller is
        // still walking.
        return new ArrayList<>(activities);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(new ActivityRef(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Matches by identity, and also removes any entry whose reference has already been
        // cleared.
        activities.removeIf(ref -> ref.getActivity() == null || ref.getActivity() == activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public static class ActivityRef {
        private final WeakReference<Activity> activity;

        ActivityRef(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        public Activity getActivity() {
            return activity.get();
        }
    }
}
