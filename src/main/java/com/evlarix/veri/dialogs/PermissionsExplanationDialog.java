/*
 * Dialog fragment that shows a title and a message explaining a permission. Its allow button goes
 * to EnableSettingsClickListener and its deny button to PermissionDenyListener. Callers supply the
 * title, message, permission and source through setContent before it is shown. The override
 * e(Bundle) writes those four strings under the same keys that onCreateView reads back from a
 * non-null savedInstanceState. Touches outside the dialog do not close it.
 */
package com.evlarix.veri.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;

public class PermissionsExplanationDialog extends DialogFragment {

    /**
     * Log tag, also read by PermissionDenyListener.
     */
    String tag = PermissionsExplanationDialog.class.getSimpleName();
    String message;
    String title;
    String permission;
    String source;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permissions_explanation_second_dialog, container, false);

        AppLogger.logInfo(tag, "creating 2nd permissions dialog");
        // Values from a saved bundle replace any set through setContent; without a bundle, the
        // fields set by setContent are used unchanged.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            title = savedInstanceState.getString("title");
            permission = savedInstanceState.getString("permission");
            source = savedInstanceState.getString("source");
        }

        ((TextView)view.findViewById(R.id.msg_text)).setText(message);
        ((TextView)view.findViewById(R.id.title_text)).setText(title);
        view.findViewById(R.id.allow_button).setOnClickListener(new EnableSettingsClickListener(this));
        view.findViewById(R.id.deny_button).setOnClickListener(new PermissionDenyListener(this));

        k(false);

        return view;
    }

    @Override
    public void e(Bundle outState) {
        // e(Bundle) is onSaveInstanceState.
        super.e(outState);
        outState.putString("message", message);
        outState.putString("title", title);
        outState.putString("permission", permission);
        outState.putString("source", source);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Only stores the values. The text views take them in onCreateView, so calling this after the
     * view exists does not change what is shown.
     */
    public void setContent(String title, String message, String permission, String source) {
        this.message = message;
        this.title = title;
        this.permission = permission;
        this.source = source;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
