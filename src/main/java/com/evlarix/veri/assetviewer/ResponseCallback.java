/*
 * On success, stores the response in the fragment under its media id, copies the likes count onto
 * the item, and redraws the fragment's asset decorations.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.AssetResponse;
import com.evlarix.veri.model.MediaItem;

class ResponseCallback extends Callback<AssetResponse> {
    final AssetViewerFragment fragment;
    final MediaItem item;

    ResponseCallback(AssetViewerFragment fragment, MediaItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onSuccess(AssetResponse data, Object... origs) {
        fragment.playerStatesById.put(data.asset.mediaId, data);

        item.likesCount = data.asset.likesCount;

        // Every value comes from the response except the client-unavailable flag, which is read
        // from the local item.
        fragment.applyAssetDecorations(data.asset.width, data.asset.height, data.asset.likesCount, data.asset.liked, data.asset.type, data.asset.fullLengthVideoAvailable, item.fullLengthVideoClientUnavailable);
    }

    @Override
    public void onError(String errorMessage) {
    }
}
