/*
 * Completes the likes request started by AssetLikesFragment. On success it hides the progress bar,
 * builds a LikesListAdapter from the returned likes and sets the title from the server's
 * likesCount. On error it hides the progress bar and shows a toast.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;
import android.widget.Toast;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.LikesResponse;
import com.evlarix.veri.model.MediaItem;

import java.util.ArrayList;

class LikesLoadCallback extends Callback<LikesResponse> {
    final AssetLikesFragment fragment;
    final MediaItem asset;

    LikesLoadCallback(AssetLikesFragment fragment, MediaItem asset) {
        this.fragment = fragment;
        this.asset = asset;
    }

    @Override
    public void onSuccess(LikesResponse response, Object... args) {
        fragment.progressBar.setVisibility(View.INVISIBLE);

        // A null likes list is replaced with an empty one so the adapter's constructor can iterate
        // it.
        if (response.likes == null) {
            response.likes = new ArrayList<>();
        }

        AppLogger.logInfo(fragment.TAG,
                "server returned " + response.likes + " likes for asset: " + asset.mediaId + ", likes_count: " + response.likesCount);
        fragment.likesAdapter = new LikesListAdapter(fragment.context, response.likes);
        fragment.usersListView.setAdapter(fragment.likesAdapter);

        fragment.likesAdapter.notifyDataSetChanged();

        // The title's number comes from likesCount, not from the list size; 1 gives "Liked by 1
        // Guest" and 3 gives "Liked by 3 Guests".
        String guests = response.likesCount == 1? "Guest" : "Guests";
        fragment.assetStatsTitleView.setText("Liked by " + response.likesCount + " " + guests);
    }

    @Override
    public void onError(String error) {
        fragment.progressBar.setVisibility(View.INVISIBLE);
        // TODO: ideally if error, want to "fade in" the list
        Toast.makeText(fragment.context, "Unable to contact server, try again later", Toast.LENGTH_LONG).show();
    }
}
