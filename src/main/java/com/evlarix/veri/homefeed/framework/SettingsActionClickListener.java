/*
 * Dialog click listener that forwards a button press to the settings fragment's view model to
 * delete the account.
 */
package com.evlarix.veri.homefeed.framework;

import android.content.DialogInterface;

class SettingsActionClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment settingsFragment;

    SettingsActionClickListener(SettingsFragment fragment) {
        settingsFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and which arguments are ignored, so every button reaching this listener
        // triggers deletion.
        settingsFragment.viewModel.deleteAccount();
    }
}
