/*
 * Dialog button listener that, on any button press, builds a new DeleteAccountFragment and passes
 * it the result of the settings fragment's activity v() together with the string "delete_dialog".
 */
package com.evlarix.veri.homefeed.framework;

import android.content.DialogInterface;

import com.evlarix.veri.dialogs.DeleteAccountFragment;

class DeleteDialogClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment settingsFragment;

    DeleteDialogClickListener(SettingsFragment fragment) {
        settingsFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A fresh fragment is created on every click rather than reused.
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.a(settingsFragment.activity.v(), "delete_dialog");
    }
}
