/*
 * Broadcast receiver that logs the signal it receives and then asks the activity's view model to
 * refresh.
 */
package com.evlarix.veri.photosfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlarix.veri.AppLogger;

class RefreshBroadcastReceiver extends BroadcastReceiver {
    final PhotosFeedActivity activity;

    RefreshBroadcastReceiver(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo("PhotosFeedActivity", "signal to refresh broadcast state");
        // The intent's action and extras are ignored: every broadcast delivered here triggers the
        // same refresh.
        activity.viewModel.refresh();
    }
}
