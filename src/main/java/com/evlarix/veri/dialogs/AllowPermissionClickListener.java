/*
 * Handles the Allow button of the permission rationale dialog: it records an analytics event for
 * the storage permission only, calls the fragment's oa(), then asks the system for the fragment's
 * permission under its request code.
 */
package com.evlarix.veri.dialogs;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;

class AllowPermissionClickListener implements View.OnClickListener {

    final PermissionRationaleFragment fragment;

    AllowPermissionClickListener(PermissionRationaleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The comparison ignores case; any other permission skips tracking but is still requested
        // below.
        if (fragment.permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            TrackedEvent.Builder builder = new TrackedEvent.Builder();
            builder.setEventName("Permission Interaction");
            builder.putProperty("permissionType", "photos");
            builder.putProperty("promptType", "priming");
            builder.putProperty("selection", "allow");
            builder.putProperty("actionSource", fragment.source);
            Analytics2.track(builder.build());
        }

        fragment.oa();
        // The system delivers the result to the activity's onRequestPermissionsResult with this
        // requestCode.
        ActivityCompat.requestPermissions(fragment.activity, new String[]{fragment.permission}, fragment.requestCode);
    }
}
