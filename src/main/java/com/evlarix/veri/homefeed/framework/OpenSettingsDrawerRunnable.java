/*
 * Runnable that, when run, asks the settings fragment's activity to open its settings drawer,
 * holding only the fragment reference.
 */
package com.evlarix.veri.homefeed.framework;

class OpenSettingsDrawerRunnable implements Runnable {
    final SettingsFragment settingsFragment;

    OpenSettingsDrawerRunnable(SettingsFragment fragment) {
        settingsFragment = fragment;
    }

    @Override
    public void run() {
        settingsFragment.activity.openSettingsDrawer();
    }
}
