/*
 * Runnable that sends an intent with the action "push_received" as a normal broadcast through the
 * stored context, not through LocalBroadcastManager.
 */
package com.evlarix.veri.upload;

import android.content.Context;
import android.content.Intent;

class PushReceivedBroadcaster implements Runnable {
    final AssetUploaderWorker worker;
    final Context context;

    PushReceivedBroadcaster(AssetUploaderWorker assetUploaderWorker, Context context) {
        this.worker = assetUploaderWorker;
        this.context = context;
    }

    @Override
    public void run() {
        Intent intent = new Intent("push_received");
        context.sendBroadcast(intent);
    }
}
