/*
 * Handles the response that loads an event's full asset list. On success the activity's list is
 * replaced, the end is marked as reached, the progress bar is hidden and the scrubber helper is
 * told. On failure a long toast is shown, the bar is hidden and the failure is reported to the
 * scrubber helper.
 */
package com.evlarix.veri.photosfeed;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evlarix.veri.R;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.AssetsResponse;
import com.evlarix.veri.model.MediaItem;

import java.util.List;

class AssetsLoadedCallback extends Callback<AssetsResponse> {
    final PhotosFeedActivity activity;

    AssetsLoadedCallback(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(AssetsResponse response, Object... args) {
        List<MediaItem> items = response.assets;
        // The list is swapped for the response's list, not appended to.
        this.activity.assets = items;
        Log.i("PhotosFeedActivity", "loaded all assets, count: " + this.activity.assets.size());
        this.activity.reachedEnd = true;
        this.activity.adapter.d();
        this.activity.progressBar.setVisibility(View.GONE);
        this.activity.scrubberHelper.onAllLoaded();
    }

    @Override
    public void onError(String msg) {
        Toast.makeText(this.activity, this.activity.getString(R.string.general_api_err), 1).show();
        this.activity.progressBar.setVisibility(View.GONE);
        // On error the assets list and reachedEnd keep their old values.
        this.activity.scrubberHelper.onLoadFailed();
    }
}
