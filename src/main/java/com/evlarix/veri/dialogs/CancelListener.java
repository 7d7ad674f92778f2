/*
 * Click handler that calls oa() on the UnconfirmedAccountDialog it was built with, and does
 * nothing else.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class CancelListener implements View.OnClickListener {
    final UnconfirmedAccountDialog dialog;

    CancelListener(UnconfirmedAccountDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.oa();
    }
}
