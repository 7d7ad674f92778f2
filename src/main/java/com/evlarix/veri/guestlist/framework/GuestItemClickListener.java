/*
 * Forwards the tapped row's position to the fragment's view model. That view model is set only in
 * the fragment's onStart, so it must exist before any click arrives.
 */
package com.evlarix.veri.guestlist.framework;

import android.view.View;
import android.widget.AdapterView;

class GuestItemClickListener implements AdapterView.OnItemClickListener {
    final InviteFriendsFragment fragment;
    GuestItemClickListener(InviteFriendsFragment f) { fragment = f; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is always 0, so the position identifies the contact
        fragment.viewModel.onContactClicked(position);
    }
}
