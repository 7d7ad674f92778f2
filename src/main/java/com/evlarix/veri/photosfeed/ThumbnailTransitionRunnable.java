/*
 * Starts the asset viewer's opening animation from a feed thumbnail: it fetches the view for the
 * stored position, measures its visible on-screen rectangle, picks a drawable by view-holder type
 * and hands both to the viewer fragment. The HideAssetViewerCallback passed along hides the viewer
 * when the animation fires it; when no view comes back, the viewer is hidden at once without
 * animating.
 */
package com.evlarix.veri.photosfeed;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evlarix.veri.VeriApplication;

class ThumbnailTransitionRunnable implements Runnable {

    final PhotosFeedActivity activity;
    final int position;

    ThumbnailTransitionRunnable(PhotosFeedActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        View view = activity.layoutManager.b(position);
        if(view != null) {
            Rect rect = new Rect();
            // Only the visible part is measured, so a thumbnail partly scrolled off screen gives a
            // smaller rect than its full bounds.
            view.getGlobalVisibleRect(rect, new Point());

            // Stays null for any holder type not matched below, and animateFromThumbnail is still
            // called with that null drawable.
            Drawable drawable = null;

            RecyclerView.x vh = activity.recyclerView.g(view);

            if(vh instanceof PhotosFeedActivity.PhotoViewHolder) {
                PhotosFeedActivity.PhotoViewHolder ph = (PhotosFeedActivity.PhotoViewHolder)vh;
                drawable = ph.imageView.getDrawable();
            } else if(vh instanceof PhotosFeedActivity.GifViewHolder) {
                PhotosFeedActivity.GifViewHolder gh = (PhotosFeedActivity.GifViewHolder)vh;
                // GIF and placeholder drawables come from drawableCache, keyed by asset id or by
                // placeholder time respectively, rather than from an ImageView.
                drawable = activity.drawableCache.get(gh.assetId);
            } else if(vh instanceof PhotosFeedActivity.PlaceholderViewHolder) {
                PhotosFeedActivity.PlaceholderViewHolder ph = (PhotosFeedActivity.PlaceholderViewHolder) vh;
                drawable = activity.drawableCache.get(ph.placeholderTime);
            }

            activity.assetViewerFragment.animateFromThumbnail(
                    drawable,
                    rect,
                    VeriApplication.statusBarHeight,
                    new HideAssetViewerCallback(this));
        } else {
            activity.hideAssetViewer();
        }
    }
}
