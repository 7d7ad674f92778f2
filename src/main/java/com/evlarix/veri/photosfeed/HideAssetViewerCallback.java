/*
 * Callback passed into the asset viewer's thumbnail animation; when fired, with any arguments, it
 * hides the asset viewer through the owning runnable's activity.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.misc.ArgsCallback;

class HideAssetViewerCallback extends ArgsCallback {

    final ThumbnailTransitionRunnable owner;

    HideAssetViewerCallback(ThumbnailTransitionRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(Object... args) {
        owner.activity.hideAssetViewer();
    }
}
