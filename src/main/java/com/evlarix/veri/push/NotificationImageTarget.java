/*
 * Receives image-load outcomes as a Picasso Target and only writes log lines under the owning
 * service's log tag; nothing is displayed or stored here.
 */
package com.evlarix.veri.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.evlarix.veri.AppLogger;

class NotificationImageTarget implements Target {
    final VeriFirebaseMessagingService service;

    NotificationImageTarget(VeriFirebaseMessagingService service) {
        this.service = service;
    }

    @Override
    public void b(Drawable placeHolderDrawable) {

    }

    @Override
    public void a(Drawable errorDrawable) {
        AppLogger.logInfo(service.logTag, "caching failed");
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Logs the bitmap's size, e.g. "wh: 200,100" for an image 200 pixels wide; the bitmap
        // itself is not kept.
        AppLogger.logInfo(service.logTag, "bitmap cached: " + bitmap + ", wh: " + bitmap.getWidth() + "," + bitmap.getHeight());
    }
}
