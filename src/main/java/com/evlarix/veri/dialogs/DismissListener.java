/*
 * Click handler for the review popup's second no button; it calls dismiss() on the result of the
 * dialog's pa().
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class DismissListener implements View.OnClickListener {
    final ReviewPopupDialog dialog;

    DismissListener(ReviewPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.pa().dismiss();
    }
}
