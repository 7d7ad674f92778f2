/*
 * When onSuccess is reached, flags the page as loading full resolution and its image view as
 * having full resolution loaded. a() does nothing.
 */
package com.evlarix.veri.assetviewer;

class ThumbnailFallbackCallback implements c.d.a.l {

    final AssetPagerAdapter.ImagePageView page;

    ThumbnailFallbackCallback(AssetPagerAdapter.ImagePageView page) {
        this.page = page;
    }

    @Override
    public void a() {

    }

    @Override
    public void onSuccess() {
        page.loadingFullRes = true;
        page.imageView.fullResLoaded = true;
    }
}
