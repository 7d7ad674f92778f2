/*
 * Validates the name fragment's hash code when the keyboard's search action fires. Other actions
 * are ignored.
 */
package com.evlarix.veri.createevent;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class HashCodeEditorActionListener implements TextView.OnEditorActionListener {
    final CreateEventNameFragment hostFragment;

    HashCodeEditorActionListener(CreateEventNameFragment frag) {
        hostFragment = frag;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        //validate on the search action
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The text is sent untrimmed; only onNextClicked trims.
            String code = hostFragment.hashCodeEt.getText().toString();
            hostFragment.viewModel.validateHashCode(code);
        }

        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }
}
