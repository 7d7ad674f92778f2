/*
 * Handles a stock image download started by DefaultImageHandler.loadRandomImage: it logs the path,
 * then copies the result's stream over the handler's event image file, replacing the default
 * written just before.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.api.Callback;

import g.U;

import java.io.InputStream;

class ImageDownloadCallback extends Callback<U> {
    final DefaultImageHandler handler;
    final String imagePath;

    ImageDownloadCallback(DefaultImageHandler handler, String imagePath){
        this.handler = handler;
        this.imagePath = imagePath;
    }

    @Override
    public void onSuccess(U result, Object... args) {
        AppLogger.logInfo(handler.tag, "successfully retrieved default image from s3 -> " + this.imagePath);

        // save the image to disk
        InputStream input = result.a();
        // A null stream writes nothing, leaving the default image in place; errors are ignored in
        // the same way.
        if(input != null) {
            Utils.copyStreamToFile(input, handler.getImageDirectory());
        }
    }

    @Override
    public void onError(String msg) {
        //nothing to handle here
    }
}
