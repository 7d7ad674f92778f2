/*
 * Negative button of the extension-cancel confirmation; the alert closes itself on click, so the
 * extension dialog stays open.
 */
package com.evlarix.veri.dialogs;

import android.content.DialogInterface;

class BackClickListener implements DialogInterface.OnClickListener {
    final ExtendAutoShareFragment fragment;

    BackClickListener(ExtendAutoShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
