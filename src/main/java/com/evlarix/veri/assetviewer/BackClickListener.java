/*
 * Click listener that forwards each click to the viewer fragment's shareCurrentAsset and keeps no
 * state of its own.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final AssetViewerFragment fragment;

    BackClickListener(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.shareCurrentAsset();
    }
}
