package com.evlarix.veri.dialogs;

import android.view.View;

/**
 * On the share prompt's yes text, calls the callback's onConfirm before calling oa() on the
 * dialog; setData must have set a callback.
 */
class ShareYesListener implements View.OnClickListener {
    final ShareToSingleEventDialog dialog;

    ShareYesListener(ShareToSingleEventDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.callback.onConfirm();
        dialog.oa();
    }
}
