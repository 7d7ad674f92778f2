/*
 * On every scroll of the feed it gets item positions from the layout manager and reports the first
 * one to the view model. It then refreshes the header scroll, starts loading older images near the
 * end of the list, and moves the scrubber in ascending mode.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evlarix.veri.AppLogger;

class FeedScrollListener extends RecyclerView.OnScrollListener {
    final PhotosFeedActivity activity;

    FeedScrollListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The array has three slots; after layoutManager.b gets it, only index 0 is read.
        int[] itemPositions = new int[3];
        activity.layoutManager.b(itemPositions);
        activity.viewModel.a(itemPositions[0]);
        int itemCount = activity.adapter.getItemCount();
        activity.updateHeaderScroll();
        // With 40 items, loading starts once position 0 is 35 or more. Setting loadingImages first
        // makes later scroll events skip this branch until the flag is cleared.
        if (!activity.reachedEnd && !activity.loadingImages && itemPositions[0] > itemCount - 6) {
            AppLogger.logInfo("PhotosFeedActivity", "loading older images due to scroll");
            activity.loadingImages = true;
            activity.swipeRefreshLayout.setRefreshing(true);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.loadOlderImages();
        }
        // A dy of zero is skipped, so callbacks without vertical movement leave the scrubber
        // alone.
        if (activity.ascending && dy != 0) {
            activity.scrubberHelper.a(Math.abs(activity.scrollOffset), activity.totalScrollHeight);
        }
    }
}
