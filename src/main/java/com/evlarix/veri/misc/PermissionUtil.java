/*
 * Handles the result of a runtime permission request and decides whether to explain a denial with
 * a dialog that points to Settings. Together with shouldShowRequestPermissionRationale, a
 * per-permission denied flag in AppSettings tells a fresh "don't ask again" apart from one the
 * system already enforces. The flag is set on a plain denial and cleared on every other path. The
 * callback runs only when the permission is granted, and onPermissionResultWithSource follows the
 * same flow for storage while also sending analytics events tagged with the caller's source.
 */
package com.evlarix.veri.misc;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.dialog.PermissionsExplanationDialog;

public class PermissionUtil {



  /**
   * Trace: a first denial while rationale is still allowed sets the flag. The next denial with
   * "don't ask again" has rationale false and finds the flag set, so nothing is shown and the flag
   * is cleared. Any later request is refused by the system with rationale false and the flag
   * clear, so the dialog pointing to Settings appears.
   */
  public static void onPermissionResult(final FragmentActivity activity, final String permission, int grantResult, Callback callback, final AppSettings appSettings) {

    VeriLog.logInfo("PermissionUtil", "permission: " + permission + ", result grant: " + grantResult);

    // user/android sqeeze - if we check shouldshowrationale, and user denied, we can check did they check dont show again?
    if (grantResult != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        VeriLog.logInfo("PermissionUtil", "user denied request and also checked 'dont show again'");

        if (appSettings.isPermissionDenied(permission)) {
          VeriLog.logInfo("PermissionUtil", "permission deny was checked for first time, doing nothing further");
        } else {
          // Posting to the content view runs the dialog on a later pass of the main thread's queue
          // rather than inside the result callback.
          activity.findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
              Log.i("PermissionUtil", "show 2nd perm");
              PermissionsExplanationDialog permDialog = new PermissionsExplanationDialog();
              String message = "Allow The Guest to use your phone's contacts";
              String detail = "In Settings, grant The Guest permission to access your phone's contacts.";
              permDialog.configure(message, detail, permission, "");
              permDialog.show(activity.getSupportFragmentManager(), "perm_dialog");
            }
          });
        }
        // The flag is cleared in both branches, so each later automatic refusal shows the dialog.
        appSettings.setPermissionsDenied(activity, permission, false);
      } else {
        VeriLog.logInfo("PermissionUtil", "user denied request but didn't check dont show again, setting denied once flag");
        appSettings.setPermissionsDenied(activity, permission, true);
      }
    } else {
      VeriLog.logInfo("PermissionUtil", "user granted permission, continue prevous action");
      appSettings.setPermissionsDenied(activity, permission, false);
      callback.onResult();
    }
  }


  /**
   * Same decision flow as onPermissionResult, with storage wording, the source passed on to the
   * dialog, and one analytics event per outcome (allow, deny, or deny plus don't show again);
   * permissionType is reported as photos on every path.
   */
  public static void onPermissionResultWithSource(final FragmentActivity activity, final String permission, int grantResult, Callback callback, final AppSettings appSettings, final String source) {
    VeriLog.logInfo("PermissionUtil", "permission: " + permission + ", result grant: " + grantResult);

    // user/android sqeeze - if we check shouldshowrationale, and user denied, we can check did they check dont show again?
    if (grantResult != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        VeriLog.logInfo("PermissionUtil", "user denied request and also checked 'dont show again'");

        Analytics.track(new AnalyticsEvent.Builder()
            .setEventName("Permission Interaction")
            .addProperty("permissionType", "photos")
            .addProperty("promptType", "system")
            .addProperty("selection", "deny + don't show again")
            .addProperty("actionSource", source)
            .build());

        if (appSettings.isPermissionDenied(permission)) {
          VeriLog.logInfo("PermissionUtil", "permission deny was checked for first time, doing nothing further");
        } else {
          activity.findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
              Log.i("PermissionUtil", "show 2nd perm");
              PermissionsExplanationDialog permDialog = new PermissionsExplanationDialog();
              String message = "Allow The Guest to use your phone's storage";
              String detail = "In Settings, grant The Guest permission to store and access photos & videos.";
              permDialog.configure(message, detail, permission, source);
              permDialog.show(activity.getSupportFragmentManager(), "perm_dialog");
            }
          });
        }
        appSettings.setPermissionsDenied(activity, permission, false);
      } else {
        VeriLog.logInfo("PermissionUtil", "user denied request but didn't check dont show again, setting denied once flag");
        appSettings.setPermissionsDenied(activity, permission, true);
        Analytics.track(new AnalyticsEvent.Builder()
            .setEventName("Permission Interaction")
            .addProperty("permissionType", "photos")
            .addProperty("promptType", "system")
            .addProperty("selection", "deny")
            .addProperty("actionSource", source)
            .build());
      }
    } else {
      VeriLog.logInfo("PermissionUtil", "user granted permission, continue prevous action");
      Analytics.track(new AnalyticsEvent.Builder()
          .setEventName("Permission Interaction")
          .addProperty("permissionType", "photos")
          .addProperty("promptType", "system")
          .addProperty("selection", "allow")
          .addProperty("actionSource", source)
          .build());
      appSettings.setPermissionsDenied(activity, permission, false);
      callback.onResult();
    }
  }
}
