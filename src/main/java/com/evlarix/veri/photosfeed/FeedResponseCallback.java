/*
 * Handles a feed response tagged with a key in args[0], which is compared with the activity's
 * savedFilter. A matching key counts as unchanged and only clears the loading state. A new key is
 * stored, the asset list is emptied and the response goes through onImagesLoaded. Errors clear the
 * loading state the same way an unchanged response does.
 */
package com.evlarix.veri.photosfeed;

import android.util.Log;
import android.view.View;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.EventTypeAssets;

class FeedResponseCallback extends Callback<EventTypeAssets> {
    final PhotosFeedActivity activity;

    FeedResponseCallback(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(EventTypeAssets response, Object... args) {
        String str;
        // Missing or empty args give an empty key.
        if (args == null || args.length <= 0) {
            str = "";
        } else {
            str = (String) args[0];
        }
        // If savedFilter is null, equals returns false, so the response counts as new.
        if (str.equals(this.activity.savedFilter)) {
            Log.i("PhotosFeedActivity", "no change in feed response");
            this.activity.loadingImages = false;
            this.activity.swipeRefreshLayout.setRefreshing(false);
            this.activity.progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        Log.i("PhotosFeedActivity", "new response");
        this.activity.savedFilter = str;
        // The list is cleared before onImagesLoaded runs, so that call starts from an empty feed.
        this.activity.assets.clear();
        this.activity.showSpinner = response.assets.isEmpty();
        this.activity.onImagesLoaded(response);
    }

    @Override
    public void onError(String msg) {
        Log.e("PhotosFeedActivity", "feed request failed: " + msg);
        this.activity.loadingImages = false;
        this.activity.swipeRefreshLayout.setRefreshing(false);
        this.activity.progressBar.setVisibility(View.INVISIBLE);
    }
}
