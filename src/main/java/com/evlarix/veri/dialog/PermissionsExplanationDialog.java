/*
 * A non-cancelable dialog that explains a permission and offers to open the app's system settings
 * page. The caller passes title, message, permission and actionSource to configure before the
 * dialog is shown. onSaveInstanceState writes those four values to the bundle, and onCreateView
 * reads them back after recreation before binding the two text views. Allow dismisses the dialog
 * and opens the app settings through the Context captured in onAttach, while deny only dismisses.
 * Both buttons record a "Permission Interaction" analytics event only for READ_EXTERNAL_STORAGE,
 * and the two events differ only in their selection property.
 */
package com.evlarix.veri.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;

public class PermissionsExplanationDialog extends DialogFragment {

    /**
     * Assigned in onAttach and cast to Activity in the allow handler, so the host must be an
     * Activity or the click throws ClassCastException.
     */
    Context context;

    String logTag = getClass().getSimpleName();
    String message;
    String permission;
    String actionSource;

    String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permissions_explanation_second_dialog, container, false);
        VeriLog.logInfo(logTag, "creating 2nd permissions dialog");
        // On first creation the bundle is null and the values from configure stay in place. After
        // recreation they are read back from the same four keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            title = savedInstanceState.getString("title");
            permission = savedInstanceState.getString("permission");
            actionSource = savedInstanceState.getString("actionSource");
        }

        ((TextView) view.findViewById(R.id.msg_text)).setText(message);
        ((TextView) view.findViewById(R.id.title_text)).setText(title);
        view.findViewById(R.id.allow_button).setOnClickListener(view1 -> {

            // The match ignores case. For any other permission no event is tracked, but the dialog
            // still dismisses and opens settings.
            if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Analytics.track(new AnalyticsEvent.Builder()
                        .setEventName("Permission Interaction")
                        .addProperty("permissionType", "photos")
                        .addProperty("promptType", "system settings")
                        .addProperty("selection", "turn on")
                        .addProperty("actionSource", actionSource)
                        .build());
            }

            dismiss();
            AppUtils.openAppSettings((Activity) context);
        });

        view.findViewById(R.id.deny_button).setOnClickListener(view12 -> {
            VeriLog.logInfo(logTag, "user dismisses permissions dialog");
            if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Analytics.track(new AnalyticsEvent.Builder()
                        .setEventName("Permission Interaction")
                        .addProperty("permissionType", "photos")
                        .addProperty("promptType", "system settings")
                        .addProperty("selection", "cancel")
                        .addProperty("actionSource", actionSource)
                        .build());
            }

            dismiss();
        });
        // Together with setCanceledOnTouchOutside(false) in onCreateDialog, this blocks both back
        // and outside touches, so the only exits are the allow and deny buttons.
        setCancelable(false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must stay identical to the ones read in onCreateView, or restored dialogs
        // show empty text and hit a null permission on click.
        outState.putString("message", message);
        outState.putString("title", title);
        outState.putString("permission", permission);
        outState.putString("actionSource", actionSource);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The values are held in fields and kept in the saved instance state. permission must be non-null, since both click handlers
     * call equalsIgnoreCase on it.
     */
    public void configure(String title, String msg, String permission, String actionSource) {
        message = msg;
        this.title = title;
        this.permission = permission;
        this.actionSource = actionSource;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
