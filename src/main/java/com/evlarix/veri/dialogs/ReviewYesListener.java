/*
 * On the review popup's yes button, calls dismiss() on the result of the dialog's pa(), then calls
 * Utils.openPlayStore with the dialog's activity.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

import com.evlarix.veri.Utils;

class ReviewYesListener implements View.OnClickListener {
    final ReviewPopupDialog dialog;

    ReviewYesListener(ReviewPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.pa().dismiss();
        Utils.openPlayStore(dialog.activity);
    }
}
