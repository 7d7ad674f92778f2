/*
 * Throttles media store change notifications for AutoSharingService and turns each accepted change
 * into a delayed SharingRefreshTask.
 */
package com.evlarix.veri.upload;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class MediaStoreObserver extends ContentObserver {
    final AutoSharingService service;

    MediaStoreObserver(AutoSharingService autoSharingService, Handler handler) {
        super(handler);
        this.service = autoSharingService;
    }

    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange);
        long currentTimeMillis = System.currentTimeMillis();
        // Changes within delayMillis of the last accepted one are dropped. With delayMillis 3000
        // and startTime 10000, a change at 12000 is ignored, and one at 14000 is accepted and
        // resets startTime.
        if (currentTimeMillis - service.startTime <= service.delayMillis) {
            return; // ignoring rapid updates
        }
        service.startTime = currentTimeMillis;
        // new Handler() binds to the current thread's Looper, and the refresh runs 5000 ms after
        // the accepted change.
        Handler handler = new Handler();
        handler.postDelayed(new SharingRefreshTask(MediaStoreObserver.this), (long) 5000);
    }
}
