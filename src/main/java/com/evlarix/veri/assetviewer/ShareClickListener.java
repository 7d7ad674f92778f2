/*
 * Click listener that forwards each click to the viewer fragment's dismissViewer and keeps no
 * state of its own.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
    final AssetViewerFragment fragment;

    ShareClickListener(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismissViewer();
    }
}
