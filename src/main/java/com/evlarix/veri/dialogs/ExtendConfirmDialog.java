package com.evlarix.veri.dialogs;

import android.app.Dialog;
import android.content.Context;

// back press goes through the same confirmation as the cancel button
class ExtendConfirmDialog extends Dialog {

    final ExtendAutoShareFragment fragment;

    /**
     * onCreateDialog passes qa() as the theme, so back presses reach confirmCancel.
     */
    ExtendConfirmDialog(ExtendAutoShareFragment fragment, Context context, int themeResId) {
        super(context, themeResId);
        this.fragment = fragment;
    }

    @Override
    public void onBackPressed() {
        fragment.confirmCancel();
    }
}
