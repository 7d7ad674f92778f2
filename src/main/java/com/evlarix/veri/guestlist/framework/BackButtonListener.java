package com.evlarix.veri.guestlist.framework;

import android.view.View;

class BackButtonListener implements View.OnClickListener {
    final InviteFriendsFragment fragment;
    BackButtonListener(InviteFriendsFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View view) {
        // The click is handled exactly like the system back key on the activity.
        fragment.getActivity().onBackPressed();
    }
}
