/*
 * Runnable that, when run, builds the permission explanation dialog about contacts access and
 * shows it on the given activity's support fragment manager under the tag perm_dialog. The
 * caller's permission string is passed through to the dialog, and the hint is left empty.
 */
package com.evlarix.veri.misc;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.evlarix.veri.dialogs.PermissionsExplanationDialog;

final class ContactsPermissionTask implements Runnable {
    final String permission;

    final FragmentActivity activity;

    ContactsPermissionTask(
            String permission,
            FragmentActivity activity
    ) {
        this.permission = permission;
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i("PermissionUtil", "show 2nd perm");
        PermissionsExplanationDialog d = new PermissionsExplanationDialog();

        d.setContent(
                "Allow The Guest to use your phone's contacts",
                "In Settings, grant The Guest permission to access your phone's contacts.",
                permission,
                ""
        );
        d.show(activity.getSupportFragmentManager(), "perm_dialog");
    }
}
