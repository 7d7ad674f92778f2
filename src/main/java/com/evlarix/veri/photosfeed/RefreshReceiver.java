/*
 * Broadcast receiver that passes any broadcast it receives on to the activity's view model as a
 * turn-off update.
 */
package com.evlarix.veri.photosfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver extends BroadcastReceiver {
    final PhotosFeedActivity activity;

    RefreshReceiver(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read.
        activity.viewModel.updateTurnOff();
    }
}
