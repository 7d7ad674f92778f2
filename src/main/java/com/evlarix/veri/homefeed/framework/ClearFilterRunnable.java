/*
 * Runnable that, when run, removes the color filter tinting the given button and clears the filter
 * held by the activity's view model.
 */
package com.evlarix.veri.homefeed.framework;

import android.widget.ImageButton;

class ClearFilterRunnable implements Runnable{
    final HomeActivity activity;
    final ImageButton button;
    ClearFilterRunnable(HomeActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void run() {
        // clear filters
        button.clearColorFilter();
        activity.viewModel.clearFilter();
    }
}
