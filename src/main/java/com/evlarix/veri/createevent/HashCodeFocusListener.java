/*
 * Validates the hash code whenever its field loses focus, so leaving by tapping elsewhere checks
 * it too.
 */
package com.evlarix.veri.createevent;

import android.view.View;

class HashCodeFocusListener implements View.OnFocusChangeListener {
    final CreateEventNameFragment hostFragment;

    HashCodeFocusListener(CreateEventNameFragment frag) {
        hostFragment = frag;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        //validate on lost focus
        if (!hasFocus) {
            String code = hostFragment.hashCodeEt.getText().toString();
            hostFragment.viewModel.validateHashCode(code);
        }
    }
}
