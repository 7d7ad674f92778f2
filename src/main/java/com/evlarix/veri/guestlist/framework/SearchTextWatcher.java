package com.evlarix.veri.guestlist.framework;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Sends every change of the search text to the view model as the new query.
 */
class SearchTextWatcher implements TextWatcher {
    final InviteFriendsFragment fragment;
    SearchTextWatcher(InviteFriendsFragment f) { fragment = f; }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * A recreated fragment restores the text before onStart gives it its view model; the
     * retained view model still holds that query, so the restore is not passed on.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.viewModel != null) {
            fragment.viewModel.onSearchQueryChanged(s.toString());
        }
    }
}
