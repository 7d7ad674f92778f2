/*
 * Runnable that hides the soft keyboard for the window holding the settings fragment's full-name
 * field, getting the input method service through the fragment's activity.
 */
package com.evlarix.veri.homefeed.framework;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class SettingsKeyboardHider implements Runnable {
    final SettingsFragment settingsFragment;

    SettingsKeyboardHider(SettingsFragment fragment) {
        settingsFragment = fragment;
    }

    @Override
    public void run() {
        InputMethodManager inputManager = (InputMethodManager) settingsFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly stays shown; the field's
        // window token picks the window.
        inputManager.hideSoftInputFromWindow(settingsFragment.fullNameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
