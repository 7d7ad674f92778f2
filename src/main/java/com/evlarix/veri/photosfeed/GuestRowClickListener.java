/*
 * Click handler for a guest row in FilterFragment: it passes the stored row view to
 * guestListView.f and toggles the returned index in the selection tracker.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class GuestRowClickListener implements View.OnClickListener {

    final FilterFragment.GuestViewHolder holder;
    final FilterFragment fragment;
    final View view;

    GuestRowClickListener(FilterFragment.GuestViewHolder holder, FilterFragment fragment, View view) {
        this.holder = holder;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // The view captured at construction is used, not the clicked view v.
        int pos = fragment.guestListView.f(view);
        fragment.selectionTracker.toggleSelection(pos);
    }
}
