/*
 * Supplies the views for a ViewSwitcher. Each call creates a new ImageView in the fragment's
 * context that fills its FrameLayout parent and stretches its image with FIT_XY, which can distort
 * the aspect ratio.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

class PhotoViewFactory implements ViewSwitcher.ViewFactory {
    final AssetViewerFragment fragment;

    PhotoViewFactory(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(fragment.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        return imageView;
    }
}
