/*
 * Runnable that, when run, shows the permission explanation dialog about photo and video storage
 * access on the given activity's support fragment manager under the tag perm_dialog. It passes
 * through both the permission and a hint supplied by the caller, while the contacts task always
 * sends an empty hint.
 */
package com.evlarix.veri.misc;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.evlarix.veri.dialogs.PermissionsExplanationDialog;

final class StoragePermissionTask implements Runnable {
    final String permission;
    final String hint;

    final FragmentActivity activity;

    StoragePermissionTask(
            String permission,
            String hint,
            FragmentActivity activity
    ) {
        this.permission = permission;
        this.hint = hint;
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i("PermissionUtil", "show 2nd perm");
        PermissionsExplanationDialog d = new PermissionsExplanationDialog();

        d.setContent(
                "Allow The Guest to use your phone's storage",
                "In Settings, grant The Guest permission to store and access photos & videos.",
                permission,
                hint
        );
        d.show(activity.getSupportFragmentManager(), "perm_dialog");
    }
}
