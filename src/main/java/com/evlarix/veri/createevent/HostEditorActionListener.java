/*
 * Validates both host names as a pair on any editor action from either host field, whatever the
 * action id.
 */
package com.evlarix.veri.createevent;

import android.view.KeyEvent;
import android.widget.TextView;

class HostEditorActionListener implements TextView.OnEditorActionListener {
    final CreateEventNameFragment hostFragment;

    HostEditorActionListener(CreateEventNameFragment frag) {
        hostFragment = frag;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        hostFragment.viewModel.validateHosts(hostFragment.host1Et.getText().toString(), hostFragment.host2Et.getText().toString());

        // false lets the default editor action still run after validation.
        return false;
    }
}
