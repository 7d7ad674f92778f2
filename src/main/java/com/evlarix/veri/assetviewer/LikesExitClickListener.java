/*
 * Closes the likes panel by casting the fragment's activity to AssetViewerHost and calling
 * closeLikes, so the hosting activity must implement that interface.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

class LikesExitClickListener implements View.OnClickListener {
    final AssetLikesFragment fragment;

    LikesExitClickListener(AssetLikesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((AssetViewerFragment.AssetViewerHost)fragment.getActivity()).closeLikes();
    }
}
