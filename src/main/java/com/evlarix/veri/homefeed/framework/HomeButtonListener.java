/*
 * Click handler that casts what the search fragment's h() returns to the home activity and toggles
 * its end drawer.
 */
package com.evlarix.veri.homefeed.framework;

import android.view.View;

class HomeButtonListener implements View.OnClickListener {

    final SearchEventsFragment fragment;

    HomeButtonListener(SearchEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onClick(View view) {
        final HomeActivity activity = (HomeActivity) fragment.h();
        activity.toggleEndDrawer();
    }
}
