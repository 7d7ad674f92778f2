/*
 * After each edit of the first host field, rebuilds the suggested final name from both host
 * fields. It does nothing once the draft marks the final name as edited.
 */
package com.evlarix.veri.createevent;

import android.text.Editable;
import android.text.TextWatcher;

class Host1TextWatcher implements TextWatcher {
    final CreateEventNameFragment hostFragment;

    Host1TextWatcher(CreateEventNameFragment frag) {
        hostFragment = frag;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Both fields are read rather than the editable, so the name always combines the current
        // host1 and host2 text.
        if (!hostFragment.viewModel.getDraft().finalNameEdited) {
            String finalName = hostFragment.viewModel.buildFinalName(hostFragment.host1Et.getText().toString(), hostFragment.host2Et.getText().toString());
            hostFragment.setFinalName(finalName);
        }
    }
}
