/*
 * Wraps one thumbnail request as a Runnable so it can run later or on another thread: run logs,
 * then hands the service, asset id, path and the service's image cache to Utils.loadEventImage.
 */
package com.evlarix.veri.push;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;

class ThumbnailCacheRunnable implements Runnable {
    final VeriFirebaseMessagingService service;
    final long assetId;
    final String s3Path;

    ThumbnailCacheRunnable(VeriFirebaseMessagingService service, long assetId, String s3Path) {
        this.service = service;
        this.assetId = assetId;
        this.s3Path = s3Path;
    }

    @Override
    public void run() {
        AppLogger.logInfo(service.logTag, "caching thumbnail...");
        Utils.loadEventImage(service, assetId, s3Path, service.imageCache);
    }
}
