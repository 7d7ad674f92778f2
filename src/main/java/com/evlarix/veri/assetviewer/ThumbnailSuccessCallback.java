/*
 * Second-stage callback chained from ThumbnailLoadCallback. Its onSuccess sets the same two
 * full-resolution flags on that callback's page, and a() does nothing.
 */
package com.evlarix.veri.assetviewer;

class ThumbnailSuccessCallback implements c.d.a.l {
    final ThumbnailLoadCallback loadCallback;

    ThumbnailSuccessCallback(ThumbnailLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void a() {

    }

    @Override
    public void onSuccess() {
        AssetPagerAdapter.ImagePageView view = loadCallback.page;
        view.loadingFullRes = true;
        view.imageView.fullResLoaded = true;
    }
}
