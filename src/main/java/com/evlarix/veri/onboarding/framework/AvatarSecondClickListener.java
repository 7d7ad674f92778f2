/*
 * Forwards each click on its view to the owning AvatarFragment's onAvatarClicked, keeping no state
 * of its own.
 */
package com.evlarix.veri.onboarding.framework;

import android.view.View;

class AvatarSecondClickListener implements View.OnClickListener {

    final AvatarFragment avatarFragment;

    AvatarSecondClickListener(AvatarFragment avatarFragment) {
        this.avatarFragment = avatarFragment;
    }

    @Override
    public void onClick(View v) {
        avatarFragment.onAvatarClicked();
    }
}
