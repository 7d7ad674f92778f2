/*
 * Runs after a page's thumbnail arrives. It hides the page's progress bar and marks the thumbnail
 * as present. When the page is attached, it builds a chain from the adapter's requestManager with
 * the page title and hands it the image view and a ThumbnailSuccessCallback.
 */
package com.evlarix.veri.assetviewer;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.evlarix.veri.model.MediaItem;

class ThumbnailLoadCallback implements c.d.a.l {
    final AssetPagerAdapter.ImagePageView page;
    final int position;
    final MediaItem item;

    ThumbnailLoadCallback(AssetPagerAdapter.ImagePageView imagePageView, int position, MediaItem item) {
        this.page = imagePageView;
        this.position = position;
        this.item = item;
    }

    @Override
    public void a() {

    }

    @Override
    public void onSuccess() {
        page.progressBar.setVisibility(View.GONE);

        page.hasThumbnail = true;

        if (page.attached) {
            c.d.a.J builder = page.adapter.requestManager.a(page.title);
            builder.d();
            builder.c();
            builder.a(page.imageView, new ThumbnailSuccessCallback(this));
        }

        // The cast needs the image view's current drawable to be a BitmapDrawable. applyThumbnail
        // runs whether or not the page is attached.
        page.adapter.fragment.applyThumbnail(position, page.imageView, (BitmapDrawable) page.imageView.getDrawable(), item.mediaId);
    }
}
