/*
 * Dialog button listener that does nothing, for buttons that need a listener but no action.
 */
package com.evlarix.veri;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final StartActivity activity;

    NoOpDialogListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
