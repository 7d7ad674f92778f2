/*
 * Hides the keyboard through the owning AvatarFragment and clears focus from the text view when
 * the IME Done action fires, consuming that event.
 */
package com.evlarix.veri.onboarding.framework;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class AvatarEditorActionListener implements TextView.OnEditorActionListener {

    final AvatarFragment avatarFragment;

    AvatarEditorActionListener(AvatarFragment avatarFragment) {
        this.avatarFragment = avatarFragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            avatarFragment.hideKeyboard();
            v.clearFocus();
            return true;
        }
        // Any other action returns false, so the framework's default handling still applies to it.
        return false;
    }
}
