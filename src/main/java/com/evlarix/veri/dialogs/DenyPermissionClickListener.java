/*
 * Handles the Deny button of the permission rationale dialog: it logs the dismissal, tracks a
 * "deny" selection for the storage permission only, and calls oa() without requesting anything.
 */
package com.evlarix.veri.dialogs;

import android.Manifest;
import android.view.View;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;

class DenyPermissionClickListener implements View.OnClickListener {

    final PermissionRationaleFragment fragment;
    DenyPermissionClickListener(PermissionRationaleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AppLogger.logInfo(fragment.logTag, "user dismisses permissions dialog");

        // The event matches AllowPermissionClickListener's except for the selection value, so the
        // two choices differ only there.
        if (fragment.permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            TrackedEvent.Builder builder = new TrackedEvent.Builder();
            builder.setEventName("Permission Interaction");
            builder.putProperty("permissionType", "photos");
            builder.putProperty("promptType", "priming");
            builder.putProperty("selection", "deny");
            builder.putProperty("actionSource", fragment.source);
            Analytics2.track(builder.build());
        }
        // oa() runs for every permission, tracked or not.
        fragment.oa();
    }
}
