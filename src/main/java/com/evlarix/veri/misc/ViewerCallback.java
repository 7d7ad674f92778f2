/*
 * Receives the result of the asset load. On success it schedules the thumbnail step on the
 * activity's container after 500 ms; on error it closes the activity.
 */
package com.evlarix.veri.misc;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.AssetResponse;

class ViewerCallback extends Callback<AssetResponse> {
    ViewerCallback(AssetListCallback activity) {
        this.activity = activity;
    }

    final AssetListCallback activity;

    @Override
    public void onSuccess(AssetResponse asset, Object... o) {
        activity.activity.container.postDelayed(new ThumbnailRunnable(this, asset), 500);

    }

    @Override
    public void onError(String message) {
        activity.activity.finish();
    }
}
