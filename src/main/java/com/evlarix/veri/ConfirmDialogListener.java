/*
 * Dialog click listener that runs the stored ArgsCallback with no arguments whichever button was
 * pressed, ignoring the dialog and the button index.
 */
package com.evlarix.veri;

import android.content.DialogInterface;

import com.evlarix.veri.misc.ArgsCallback;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final StartActivity activity;
    final ArgsCallback action;

    ConfirmDialogListener(StartActivity activity, ArgsCallback action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.onEvent();
    }
}
