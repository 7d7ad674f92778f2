/*
 * Asks the API client to send a delete-account link when its button is tapped.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

import com.evlarix.veri.VeriApplication;

class DeleteAccountLinkClickListener implements View.OnClickListener {
    final DeleteAccountFragment fragment;
    final View view;

    DeleteAccountLinkClickListener(DeleteAccountFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // The tapped button is disabled first, so a second tap cannot send another request before
        // the callback arrives.
        view.setEnabled(false);
        ((VeriApplication) fragment.context.getApplicationContext())
                .getServiceLocator().getApiClient().sendDeleteAccountLink(new DeleteAccountLinkCallback(this));
    }
}
