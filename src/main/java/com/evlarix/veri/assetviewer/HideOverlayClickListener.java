/*
 * Hides the viewer's decoration and swipe-close layouts and notifies the host. This only happens
 * when the asset list is non-empty and the item at currentPos has at least one like; otherwise the
 * click does nothing.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

import com.evlarix.veri.model.MediaItem;

class HideOverlayClickListener implements View.OnClickListener {
    final AssetViewerFragment fragment;

    HideOverlayClickListener(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.assetList.isEmpty()) {
            // only allow hiding overlay IF there is at least ONE like for current asset.
            MediaItem item = fragment.assetList.get(fragment.currentPos);
            if (item.likesCount > 0) {
                // INVISIBLE keeps the layouts' space, so the surrounding views do not shift.
                fragment.decorationsLayout.setVisibility(View.INVISIBLE);

                fragment.swipeCloseLayout.setVisibility(View.INVISIBLE);

                fragment.host.onOverlayHidden();
            }
        }
    }
}
