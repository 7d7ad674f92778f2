/*
 * On a fling of the feed it slides the bottom bar along y with a 300 ms animation. A negative
 * velocityY returns the bar to its reference position, and any other velocity shifts it down by
 * the nav bar height.
 */
package com.evlarix.veri.photosfeed;

import android.animation.ObjectAnimator;

import androidx.recyclerview.widget.RecyclerView;

class SheetFlingListener extends RecyclerView.OnFlingListener {
    final PhotosFeedActivity activity;

    SheetFlingListener(PhotosFeedActivity photosFeedActivity) {
        activity = photosFeedActivity;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        ObjectAnimator bottomBarAnimator;

        // A pullOffset of 0 means nothing has been measured yet. The first fling records the bar's
        // bottom edge and the nav bar height as the reference.
        if (activity.pullOffset == 0.0f) {
            activity.pullOffset = activity.bottomBarLayout.getY() + ((float) activity.bottomBarLayout.getHeight());
            activity.scrollRange = (float) activity.navBarLayout.getHeight();
        }
        if (velocityY < 0) {
            // Moves only when the bar's bottom lies below pullOffset, that is, after it has been
            // shifted.
            if (!(activity.bottomBarLayout.getY() + ((float) activity.bottomBarLayout.getHeight()) > activity.pullOffset)) {
                return false;
            }
            float offsetY = activity.pullOffset - ((float) activity.bottomBarLayout.getHeight());
            bottomBarAnimator = ObjectAnimator.ofFloat(activity.bottomBarLayout, "y", new float[]{offsetY});
        } else if (activity.bottomBarLayout.getY() + ((float) activity.bottomBarLayout.getHeight()) != activity.pullOffset) {
            return false;
        } else {
            // With pullOffset 2000, bar height 150 and scrollRange 120, y becomes 1970 and the
            // bar's bottom lands at 2120.
            float offsetY = (activity.pullOffset - ((float) activity.bottomBarLayout.getHeight())) + activity.scrollRange;
            bottomBarAnimator = ObjectAnimator.ofFloat(activity.bottomBarLayout, "y", new float[]{offsetY});
        }
        bottomBarAnimator.setDuration(300);
        bottomBarAnimator.start();
        // Always returns false, so RecyclerView still runs its normal fling.
        return false;
    }
}
