/*
 * Handles the deny button of the permissions explanation dialog. It logs the dismissal. When the
 * dialog's permission is READ_EXTERNAL_STORAGE (compared ignoring case), it also tracks a
 * Permission Interaction event that records a cancel on the system-settings prompt for photos,
 * together with the dialog's source. It then calls oa() on the dialog.
 */
package com.evlarix.veri.dialogs;

import android.Manifest;
import android.view.View;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;

class PermissionDenyListener implements View.OnClickListener {
    final PermissionsExplanationDialog dialog;

    PermissionDenyListener(PermissionsExplanationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        AppLogger.logInfo(dialog.tag, "user dismisses permissions dialog");
        // equalsIgnoreCase is called on the dialog's permission field, so that field must be
        // non-null by now.
        if (dialog.permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            TrackedEvent.Builder event = new TrackedEvent.Builder();
            event.setEventName("Permission Interaction");
            event.putProperty("permissionType", "photos");
            event.putProperty("promptType", "system settings");
            event.putProperty("selection", "cancel");
            event.putProperty("actionSource", dialog.source);
            Analytics2.track(event.build());
        }
        dialog.oa();
    }
}
