package com.evlarix.veri.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;

/**
 * Dialog that explains to user what a permission is for, and requests the permission when the
 * user allows it
 */
public class PermissionRationaleFragment extends DialogFragment {

    String logTag = PermissionRationaleFragment.class.getSimpleName();

    String message;    // which message to add to dialog
    String title;      // which title for dialog
    String permission; // which permission are requesting?
    int requestCode;   // request code passed with the permission request

    String source;    // what's the user doing that leads to this dialog showing up

    /**
     * Set in onAttach. The host must be an Activity, or the cast throws ClassCastException.
     */
    Activity activity;

    /**
     * configure must be called first, because message and title are read here and the listeners
     * read permission, source and requestCode.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedState) {
        View v = inf.inflate(R.layout.permissions_explanation_dialog, container, false);
        if (savedState != null) {
            message = savedState.getString("message");
            title = savedState.getString("title");
            permission = savedState.getString("permission");
            requestCode = savedState.getInt("requestCode");
            source = savedState.getString("source");
        }

        TextView tv = v.findViewById(R.id.msg_text);
        tv.setText(message);

        tv = v.findViewById(R.id.title_text);
        tv.setText(title);

        View allowBtn = v.findViewById(R.id.allow_button);
        allowBtn.setOnClickListener(new AllowPermissionClickListener(this));
        View denyBtn = v.findViewById(R.id.deny_button);
        denyBtn.setOnClickListener(new DenyPermissionClickListener(this));

        k(false);

        return v;
    }

    @Override
    public void e(Bundle outState) {
        // e(Bundle) is onSaveInstanceState.
        super.e(outState);
        outState.putString("message", message);
        outState.putString("title", title);
        outState.putString("permission", permission);
        outState.putInt("requestCode", requestCode);
        outState.putString("source", source);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        activity = (Activity) ctx;
    }

    /**
     * permission must be non-null, since both listeners call equalsIgnoreCase on it.
     */
    public void configure(String permission, int requestCode, String title, String message, String src) {
        this.message = message;
        this.title = title;
        this.permission = permission;
        this.requestCode = requestCode;
        this.source = src;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Dialog d = super.onCreateDialog(savedState);
        // A tap outside does not dismiss the dialog, so the user has to choose allow or deny.
        d.setCanceledOnTouchOutside(false);
        return d;
    }
}
