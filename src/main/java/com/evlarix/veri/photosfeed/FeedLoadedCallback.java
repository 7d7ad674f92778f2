/*
 * Passes a loaded feed page to the activity. For non-empty pages it also updates the asset viewer
 * and logs the new page.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.EventTypeAssets;

class FeedLoadedCallback extends Callback<EventTypeAssets> {
    final PhotosFeedActivity activity;

    FeedLoadedCallback(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(EventTypeAssets response, Object... args) {
        this.activity.onImagesLoaded(response);
        if (!this.activity.assetViewerFragment.L() && !response.assets.isEmpty()) {
            PhotosFeedActivity photosFeedActivity = this.activity;
            // This runs after onImagesLoaded, so the viewer gets the activity's asset list as that
            // call left it, along with the drawable cache.
            photosFeedActivity.assetViewerFragment.setAssets(photosFeedActivity.assets, photosFeedActivity.drawableCache);
        }
        // An empty page skips both the viewer update and the page log.
        if (!response.assets.isEmpty()) {
            this.activity.logLoadNewPage();
        }
    }

    @Override
    public void onError(String msg) {
        this.activity.onImagesLoadFailed();
    }
}
