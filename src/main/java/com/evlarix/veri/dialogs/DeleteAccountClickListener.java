/*
 * Sends the delete-account request when the delete button is tapped.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

import com.evlarix.veri.VeriApplication;

class DeleteAccountClickListener implements View.OnClickListener {
    final DeleteAccountFragment fragment;
    final View view;

    DeleteAccountClickListener(DeleteAccountFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // Disabling the button first blocks repeat taps while the request is pending; both
        // callback paths then call oa().
        view.setEnabled(false);
        ((VeriApplication) fragment.context.getApplicationContext()).getServiceLocator().getApiClient().deleteAccount(true, new DeleteAccountCallback(this));
    }
}
