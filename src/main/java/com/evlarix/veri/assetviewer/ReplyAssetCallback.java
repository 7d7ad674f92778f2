/*
 * Applies a fetched AssetResponse to the viewer. It stores the response by media id, copies the
 * like count onto the shown MediaItem and redraws the asset's decorations.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.AssetResponse;
import com.evlarix.veri.model.MediaItem;

class ReplyAssetCallback extends Callback<AssetResponse> {
    final AssetViewerFragment fragment;
    final MediaItem asset;

    ReplyAssetCallback(AssetViewerFragment fragment, MediaItem asset){
        this.fragment = fragment;
        this.asset = asset;
    }

    @Override
    public void onSuccess(AssetResponse result, Object... extra) {
        fragment.playerStatesById.put(result.asset.mediaId, result);
        asset.likesCount = result.asset.likesCount;
        // Every value comes from the response except fullLengthVideoClientUnavailable, which is
        // kept from the local asset.
        fragment.applyAssetDecorations(result.asset.width, result.asset.height, result.asset.likesCount,
                result.asset.liked, result.asset.type, result.asset.fullLengthVideoAvailable, asset.fullLengthVideoClientUnavailable);
    }

    @Override
    public void onError(String err) {
        // ignore
    }
}
