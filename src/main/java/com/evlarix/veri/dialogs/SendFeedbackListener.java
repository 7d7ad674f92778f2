/*
 * On the feedback button, calls dismiss() on the result of the dialog's pa(), then passes the
 * dialog's activity and timestamp to Utils.postEventUpdate.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

import com.evlarix.veri.Utils;

class SendFeedbackListener implements View.OnClickListener {
    final ReviewPopupDialog dialog;

    SendFeedbackListener(ReviewPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.pa().dismiss();
        Utils.postEventUpdate(dialog.activity, dialog.timestamp);
    }
}
