/*
 * Forwards each click on its view to the owning AvatarFragment's onAvatarClicked, keeping no state
 * of its own.
 */
package com.evlarix.veri.onboarding.framework;

import android.view.View;

class AvatarFirstClickListener implements View.OnClickListener {

    final AvatarFragment avatarFragment;

    AvatarFirstClickListener(AvatarFragment avatarFragment) {
        this.avatarFragment = avatarFragment;
    }

    @Override
    public void onClick(View v) {
        avatarFragment.onAvatarClicked();
    }
}
