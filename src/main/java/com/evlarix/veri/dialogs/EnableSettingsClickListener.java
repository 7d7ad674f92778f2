/*
 * Turn-on button of PermissionsExplanationDialog: it tracks the choice for the storage permission,
 * calls oa(), then opens the app's settings screen through Utils.
 */
package com.evlarix.veri.dialogs;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.evlarix.veri.Utils;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;

class EnableSettingsClickListener implements View.OnClickListener {
    final PermissionsExplanationDialog fragment;

    EnableSettingsClickListener(PermissionsExplanationDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Only READ_EXTERNAL_STORAGE, compared ignoring case, is tracked; promptType "system
        // settings" separates these events from the rationale dialog's "priming".
        if (fragment.permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            TrackedEvent.Builder builder = new TrackedEvent.Builder();
            builder.setEventName("Permission Interaction");
            builder.putProperty("permissionType", "photos");
            builder.putProperty("promptType", "system settings");
            builder.putProperty("selection", "turn on");
            builder.putProperty("actionSource", fragment.source);
            Analytics2.track(builder.build());
        }

        fragment.oa();
        // The cast requires the dialog's context to be an Activity.
        Utils.openAppSettings((Activity)fragment.context);
    }
}
