/*
 * Cancel button of the extension dialog; it defers to confirmCancel, which asks for confirmation
 * only when the end time was changed.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class CancelExtendClickListener implements View.OnClickListener {
    final ExtendAutoShareFragment fragment;

    CancelExtendClickListener(ExtendAutoShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.confirmCancel();
    }
}
