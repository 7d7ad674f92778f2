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

    @Override
    public void afterTextChanged(Editable s) {
        fragment.viewModel.onSearchQueryChanged(s.toString());
    }
}
