/*
 * Positive button of the cancel confirmation: it calls the extension dialog's oa(), and no edit
 * request is sent.
 */
package com.evlarix.veri.dialogs;

import android.content.DialogInterface;

class DontExtendClickListener implements DialogInterface.OnClickListener {
    final ExtendAutoShareFragment fragment;

    DontExtendClickListener(ExtendAutoShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.oa();
    }
}
