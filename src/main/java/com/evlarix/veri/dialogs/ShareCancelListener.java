/*
 * On the share prompt's no button, calls the callback's onCancel before calling oa() on the
 * dialog; setData must have set a callback.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class ShareCancelListener implements View.OnClickListener {
    final ShareToSingleEventDialog dialog;

    ShareCancelListener(ShareToSingleEventDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.callback.onCancel();
        dialog.oa();
    }
}
