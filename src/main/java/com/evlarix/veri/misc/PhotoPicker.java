/*
 * Drives picking a photo for a fragment or an activity. pickPhoto checks the storage read
 * permission and launches the camera or gallery intent only when it is already granted; otherwise
 * it shows a dialog or the system prompt, and pickPhoto must be called again. The host must
 * forward activity results to onPhotoResult. That method first takes the image, rotates it and
 * opens the crop screen; then, on the crop result, it sets photoFile and photoSelected. startTime
 * survives recreation through saveState and restoreState, and it starts the PhotoScanner time
 * window after cropping.
 */
package com.evlarix.veri.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soundcloud.android.crop.Crop;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.PhotoScanner;

import java.io.File;

/**
 * Manages the workflow for selecting a photo.
 *
 */
public class PhotoPicker {
    /**
     * Host used for context, toasts and intents. It starts the intents itself when fragment is
     * null.
     */
    FragmentActivity activity;
    /**
     * Milliseconds at camera launch; the lower bound of the scan run after cropping.
     */
    long startTime;
    String tag = this.getClass().getSimpleName();
    /**
     * 832 tags the camera or gallery result. The crop screen reports back with Crop.REQUEST_CROP, which
     * onPhotoResult handles separately.
     */
    final int requestCode = 832;

    /**
     * Set only by a successful crop. It is cleared at the start of each onPhotoResult and by
     * reset.
     */
    boolean photoSelected = false;
    File photoFile = null;
    AppSettings permissionHandler;
    /**
     * When non-null, intents start from the fragment, so the fragment's onActivityResult gets the
     * result; otherwise the activity gets it.
     */
    Fragment fragment;

    public PhotoPicker(FragmentActivity activity, AppSettings permissionHandler, Fragment fragment) {
        this.activity = activity;
        this.permissionHandler = permissionHandler;
        this.fragment = fragment;
    }

    /**
     * Launches the native camera app for the user to take a photo
     */
    private void launchCamera(){
        // Sharing is stopped while the camera is open and restarted after the crop result, whether
        // the crop succeeded or was canceled, or when no crop is started.
        AutoSharingService.stopSharing(activity);
        // Taken before the intent starts, so the later scan window covers the whole time the
        // camera was open.
        startTime = System.currentTimeMillis();
        // onPhotoResult calls getTempImageFile again to find the camera output when no data URI
        // comes back.
        File imageFile = AppUtils.getTempImageFile();
        if(imageFile != null) {
            VeriLog.logInfo(tag, "setting intent file path: " + imageFile.getAbsolutePath());
            Intent photoIntent = AppUtils.createImagePickerIntent(activity.getBaseContext(), imageFile);
            if (fragment != null) {
                fragment.startActivityForResult(photoIntent, requestCode);
            } else {
                activity.startActivityForResult(photoIntent, requestCode);
            }
        }
        else {
            // A null file is reported as storage not mounted. Sharing restarts here because no
            // result will arrive.
            VeriLog.logError(tag, "unable to create file for camera intent");
            Toast.makeText(activity, "Unable to read/write to external storage because it is not currently mounted",
                    Toast.LENGTH_LONG).show();
            AutoSharingService.startIfNeeded(activity);
        }
    }

    public File getPhotoFile() {
        return photoFile;
    }

    /**
     * Process the result after the user selects a photo
     */
    public void onPhotoResult(int requestCode, int resultCode, Intent data) {
        // Clearing first means any result other than a successful crop leaves nothing selected,
        // even during the first step of a good pick.
        photoSelected = false;
        photoFile = null;
        if (requestCode == this.requestCode) {
            VeriLog.logInfo(tag, "select photo");
            if (resultCode == Activity.RESULT_OK) {
                VeriLog.logInfo(tag, "RESULT_OK");
                Uri tempImageUri = null;

                // A result with no data URI is treated as coming from the camera, which wrote to
                // the temp file; a gallery pick carries its URI in data.
                if (data == null || data.getData() == null) {
                    VeriLog.logInfo(tag, "intent is null, returning from camera");
                    File tempFile = AppUtils.getTempImageFile();
                    if (tempFile != null) {
                        tempImageUri = Uri.fromFile(tempFile);
                    }
                } else {
                    VeriLog.logInfo(tag, "intent isn't null, returning from gallery");
                    tempImageUri = data.getData();
                }
                if (tempImageUri != null) {
                    Log.i(tag, "tempImageUri: " + tempImageUri);
                    // rotateToFile gives a new URI, or null, which falls through to the error
                    // toast.
                    tempImageUri = BitmapUtils.rotateToFile(activity, tempImageUri);
                    if (tempImageUri != null) {
                        if (fragment != null) {
                            // Both branches crop into the fixed cache file "cropped" at a 300 by
                            // 200 (3:2) aspect. The result comes back with Crop.REQUEST_CROP to
                            // the fragment or to the activity.
                            fragment.startActivityForResult(Crop.of(tempImageUri,
                                    Uri.fromFile(new File(activity.getCacheDir(), "cropped"))).
                                    withAspect(300, 200).getIntent(activity), Crop.REQUEST_CROP);
                        } else {
                            Crop.of(tempImageUri,
                                    Uri.fromFile(new File(activity.getCacheDir(), "cropped"))).
                                    withAspect(300, 200).start(activity);
                        }
                        // Returning skips the error toast. The selection is set only when the crop
                        // result (Crop.REQUEST_CROP) arrives.
                        return;
                    }
                } else {
                    VeriLog.logError(tag, "error retrieving uri for image");
                }
                // Reached when no URI could be obtained or rotation gave null.
                Toast.makeText(activity, "Error retrieving image, try another",
                        Toast.LENGTH_LONG).show();


            } else if (resultCode == Activity.RESULT_CANCELED) {
                VeriLog.logInfo(tag, "canceled");

                AppUtils.refreshGallery(activity);
            } else {
                VeriLog.logInfo(tag, "other");
            }
            // Restarts sharing for every select-photo outcome except a started crop, which
            // returned above.
            AutoSharingService.startIfNeeded(activity);
        } else if (requestCode == Crop.REQUEST_CROP) {
            // result of the crop screen
            if (resultCode == Activity.RESULT_OK) {
                VeriLog.logInfo(tag, "crop ok");
                // The output is the "cropped" cache file passed when the crop was started.
                Uri resultUri = Crop.getOutput(data);

                photoFile = new File(resultUri.getPath());
                photoSelected = true;
                VeriLog.logInfo(tag, "new photo selection: " + photoFile.getAbsolutePath());
                (new PhotoScanner(activity)).scanTimesAndMark(startTime, System.currentTimeMillis(), 0L);
                AutoSharingService.startIfNeeded(activity);

            } else {
                VeriLog.logInfo(tag, "user canceled crop");
                // A canceled crop leaves nothing selected, but runs the same scan and sharing
                // restart as a successful one.
                AppUtils.refreshGallery(activity);
                (new PhotoScanner(activity)).scanTimesAndMark(startTime, System.currentTimeMillis(), 0L);
                AutoSharingService.startIfNeeded(activity);
            }
        } else {
            VeriLog.logInfo(tag, "request is not select-photo");
        }
    }

    /**
     * Reads the key written by saveState; if the key is absent, getLong gives 0.
     */
    public void restoreState(Bundle b) {
        startTime = b.getLong("photo_start_time");
    }

    public void saveState(Bundle b) {
        b.putLong("photo_start_time", startTime);
    }

    public boolean isPhotoSelected() {
        return photoSelected;
    }

    /**
     * Clears only the selection; startTime is kept.
     */
    public void reset() {
        photoSelected = false;
        photoFile = null;
    }

    /**
     * Checks for permission and then launches the camera
     */
    public void pickPhoto(){
        if(ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            VeriLog.logInfo(tag, "storage permission not allowed yet");
            // When permissionHandler reports the permission as denied, an explanation dialog is
            // shown instead of the system prompt; both paths use request code 45002.
            if (permissionHandler.isPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionsDialog dialog = new PermissionsDialog();
                dialog.configure(Manifest.permission.READ_EXTERNAL_STORAGE,
                        45002, "Allow The Guest to use your phone\u2019s storage?",
                        "This lets The Guest store and access photos & videos on your phone and its SD card" +
                                " so you can share or upload.", "edit event photo");
                dialog.show(activity.getSupportFragmentManager(), "perm_dialog");
            } else {
                // The grant result goes to the host's onRequestPermissionsResult, not to this
                // class.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        45002);
            }
        } else {
            launchCamera();
        }
    }

}
