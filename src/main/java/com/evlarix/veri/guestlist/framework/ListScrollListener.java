/*
 * Hides the fragment's soft keyboard on every scroll state change, whether scrolling starts,
 * flings or stops; per-frame scroll positions are ignored.
 */
package com.evlarix.veri.guestlist.framework;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
    final InviteFriendsFragment fragment;
    ListScrollListener(InviteFriendsFragment f) { fragment = f; }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        fragment.hideKeyboard();
    }
}
