/*
 * Scans a list of events for the one whose eventId matches the activity's, stores it as the asset
 * source and starts loading the activity's asset with a ViewerCallback.
 */
package com.evlarix.veri.misc;

import com.evlarix.veri.model.Event;

import java.util.List;

class AssetListCallback extends ListCallback {
    AssetListCallback(SingleAssetViewActivity activity)
    {
        this.activity = activity;
    }
    final SingleAssetViewActivity activity;
    @Override
    public void onResult(List<Event> results) {
        for (Event e: results) {
            if (e.eventId == activity.eventId){
                activity.assetSource = e;
                activity.serviceLocator.getAssetRepo().loadAsset(activity.assetId, new ViewerCallback(this));
                // Stops at the first match; with no match, nothing is loaded.
                break;
            }
        }
    }
}
