/*
 * Argument callback that ignores its arguments and, on any event, asks the activity's settings
 * fragment to refresh its search.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.misc.ArgsCallback;

class RefreshCallback extends ArgsCallback {

    final HomeActivity activity;

    RefreshCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override public void onEvent(Object... args) {
        activity.settingsFragment.refreshSearch();
    }
}
