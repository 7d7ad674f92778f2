/*
 * Stores the fetched map from image key to path list in the handler, where loadRandomImage reads
 * it; on error, imagePaths stays unchanged.
 */
package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.api.Callback;

import java.util.List;
import java.util.Map;

class ImageMapCallback extends Callback<Map<String,List<String>>> {
    final DefaultImageHandler handler;

    ImageMapCallback(DefaultImageHandler handler){
        this.handler = handler;
    }

    @Override
    public void onError(String e) {
        //nothing to error handle
    }

    @Override
    public void onSuccess(Map<String,List<String>> result, Object... args) {
        handler.imagePaths = result;
    }
}
