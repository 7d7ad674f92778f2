/*
 * Toggles the like on the asset at currentPos. The click works on the copy of the item held in
 * playerStatesById and copies the new count onto the list item. It disables the like button until
 * the like or unlike request calls back. A new like also records a tracking event and updates the
 * review state of the current event, which can lead to a review request. Assets missing from the
 * map are only logged.
 */
package com.evlarix.veri.assetviewer;

import android.util.Log;
import android.view.View;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.model.MediaItem;
import com.evlarix.veri.model.ReviewState;

class LikeClickListener implements View.OnClickListener {
    final AssetViewerFragment fragment;

    LikeClickListener(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view){
        if (!fragment.assetList.isEmpty()) {
            MediaItem asset = fragment.assetList.get(fragment.currentPos);

            if (fragment.playerStatesById.containsKey(asset.mediaId)) {
                MediaItem itemInState = fragment.playerStatesById.get(asset.mediaId).item;
                if (itemInState.liked) {
                    // un-like it
                    itemInState.liked = false;
                    fragment.likeButton.setImageResource(R.drawable.assetviewer_button_like_off);
                    // Example: a likesCount of 5 becomes 4. The UI updates before the unlike
                    // request is answered, and both the state item and the list item receive the
                    // same value.
                    int newLikeCount = itemInState.likesCount - 1;
                    fragment.updateLikes(newLikeCount);
                    itemInState.likesCount = newLikeCount;
                    asset.likesCount = newLikeCount;

                    fragment.likeButton.setEnabled(false);
                    fragment.dataManager.getAssetApi().unlikeAsset(asset.mediaId, new UnlikeCallback(this));
                } else {
                    fragment.likeButton.setEnabled(false);
                    fragment.dataManager.getAssetApi().likeAsset(asset.mediaId, new LikeCallback(this));

                    // TODO: shouldn't record event if like fails?
                    fragment.trackAssetEvent(asset, "like");

                    itemInState.liked = true;
                    fragment.likeButton.setImageResource(R.drawable.assetviewer_button_like_on);

                    // When incrementCounter returns null, no review bookkeeping happens. Otherwise
                    // the liked-photo count rises, and the state is saved even if no review is
                    // requested.
                    ReviewState reviewState = fragment.host.getReviewStates().incrementCounter(fragment.context, fragment.host.getCurrentEvent().id);
                    if (reviewState != null) {
                        reviewState.photosLiked++;
                        Log.i(fragment.logTag, "photo like count: " + reviewState.photosLiked);
                        // A review is requested only when more than one photo has been liked and
                        // isAssetStale accepts the state, so the first like never qualifies.
                        // dismissed is set before the host is asked.
                        if (fragment.isAssetStale(reviewState) && reviewState.photosLiked > 1) {
                            reviewState.dismissed = true;
                            fragment.host.requestReview();
                        }
                        fragment.host.getReviewStates().saveEventReviewState(fragment.context, reviewState);
                    }

                    int newLikeCount = itemInState.likesCount + 1;
                    fragment.updateLikes(newLikeCount);
                    itemInState.likesCount = newLikeCount;
                    asset.likesCount = newLikeCount;
                }
            } else {
                AppLogger.logInfo(fragment.logTag, "not in map: " + asset.mediaId);
            }
        }
    }//onClick
}
