package com.evlarix.veri.homefeed.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that hands the current session to the home view model.
 */

class HomeActivityReceiver extends BroadcastReceiver {
    final HomeActivity activity;

    HomeActivityReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast reaching this receiver, whatever its intent, re-reads the session and
        // passes it to the view model.
        activity.viewModel.setSession(activity.sessionHelper.getSession());
    }
}
