/*
 * Writes breadcrumb lines to the Crashlytics log when a fragment host is created, paused and
 * destroyed. attach builds a listener that holds its host only through a soft reference and
 * registers an inner observer on the host's lifecycle. Each callback reads that reference back and
 * logs only when the host is a Fragment, using its simple class name. The destroy callback clears
 * the reference, so any callback after it finds no host and logs nothing.
 */
package com.evlarix.veri;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.SoftReference;

public class CrashlyticLifecycleListener {
    /**
     * A soft reference, so get can return null once it is cleared or collected; the instanceof
     * checks treat that null as "not a fragment" and skip logging.
     */
    private SoftReference<LifecycleOwner> hostRef;

    private CrashlyticLifecycleListener(LifecycleOwner host) {
        this.hostRef = new SoftReference<>(host);
        host.getLifecycle().addObserver(new CrashlyticLifecyclerObserser());
    }

    /**
     * Callers need no handle: the new instance stays reachable through the observer that the
     * constructor adds to the host's lifecycle.
     */
    public static void attach(LifecycleOwner host) {
        new CrashlyticLifecycleListener(host);
    }

    private class CrashlyticLifecyclerObserser implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            LifecycleOwner host = hostRef.get();
            if (host instanceof Fragment) {
                Fragment fragment = (Fragment) host;
                FirebaseCrashlytics.getInstance().log(String.format("onCreate fragment %s", fragment.getClass().getSimpleName()));
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            LifecycleOwner host = hostRef.get();
            if (host instanceof Fragment) {
                Fragment fragment = (Fragment) host;
                FirebaseCrashlytics.getInstance().log(String.format("onDestroy fragment %s", fragment.getClass().getSimpleName()));
            }
            // Cleared after the destroy line is written, so the host is no longer referenced once
            // its lifecycle ends.
            hostRef.clear();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            LifecycleOwner host = hostRef.get();
            if (host instanceof Fragment) {
                Fragment fragment = (Fragment) host;
                FirebaseCrashlytics.getInstance().log(String.format("onPause fragment %s", fragment.getClass().getSimpleName()));
            }
        }
    }
}
