/*
 * On click, calls oa() on its UnconfirmedAccountDialog, then asks that dialog's view model to
 * cancel the opt-in.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class ConfirmOkListener implements View.OnClickListener {
    final UnconfirmedAccountDialog dialog;

    ConfirmOkListener(UnconfirmedAccountDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.oa();
        dialog.viewModel.cancelOptIn();
    }
}
