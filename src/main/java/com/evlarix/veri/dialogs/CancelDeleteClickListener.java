/*
 * Cancel button of the delete-account dialog; it only calls the fragment's oa() and sends no
 * request.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class CancelDeleteClickListener implements View.OnClickListener {
    final DeleteAccountFragment fragment;

    CancelDeleteClickListener(DeleteAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.oa();
    }
}
