/*
 * Click handler that calls resetSelection on the filter fragment's selection tracker, ignoring
 * which view was clicked.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class ResetClickListener implements View.OnClickListener {

    final FilterFragment fragment;

    ResetClickListener(FilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.selectionTracker.resetSelection();
    }
}
