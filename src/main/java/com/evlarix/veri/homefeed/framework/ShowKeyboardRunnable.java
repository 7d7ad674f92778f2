/*
 * Runnable that focuses the given view and then asks the input method service, obtained from the
 * activity, to show the soft keyboard.
 */
package com.evlarix.veri.homefeed.framework;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
    final HomeActivity activity;
    final View view;

    ShowKeyboardRunnable(HomeActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        // Focus is requested first so the keyboard targets this view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
}
