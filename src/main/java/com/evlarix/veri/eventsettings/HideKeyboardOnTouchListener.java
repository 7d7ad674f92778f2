/*
 * Hides the soft keyboard through the application context's input method service when the attached
 * view is touched.
 */
package com.evlarix.veri.eventsettings;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Listener that makes the keyboard disappear when the user touches the source view.
 */
class HideKeyboardOnTouchListener implements View.OnTouchListener {

    final EditEventSettingsFragment fragment;

    HideKeyboardOnTouchListener(EditEventSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View tappedView, MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager) fragment.activity.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard without conditions. Returning false leaves the touch
        // unconsumed, so the view, such as the type spinner, still handles it.
        imm.hideSoftInputFromWindow(tappedView.getWindowToken(), 0);
        return false;
    }


}
