/*
 * Validates both host names as a pair whenever either host field loses focus; gaining focus does
 * nothing.
 */
package com.evlarix.veri.createevent;

import android.view.View;

class HostFocusListener implements View.OnFocusChangeListener {
    final CreateEventNameFragment hostFragment;

    HostFocusListener(CreateEventNameFragment frag) {
        hostFragment = frag;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hostFragment.viewModel.validateHosts(hostFragment.host1Et.getText().toString(), hostFragment.host2Et.getText().toString());
        }
    }
}
