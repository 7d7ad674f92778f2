/*
 * Click handler that opens the fragment's image picker when reading external storage is already
 * allowed, and otherwise asks the user for that permission.
 */
package com.evlarix.veri.createevent;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlarix.veri.AppLogger;

class StoragePermissionListener implements View.OnClickListener{

    final CreateEventImageFragment fragment;

    StoragePermissionListener(CreateEventImageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (ContextCompat.checkSelfPermission(fragment.h(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //If not allowed already, request that it be allowed.

            AppLogger.logInfo(fragment.logTag, "storage permission not allowed yet");

            // This only shows the permission prompt, and the picker is not opened on this click.
            // The user's answer comes back through Android's permission-result callback, carrying
            // request code 45002.
            ActivityCompat.requestPermissions(fragment.h(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    45002);
        } else {
            //PERMISSION WAS already allowed. go ahead and do the work.
            fragment.openImagePicker();
        }
    }
}
