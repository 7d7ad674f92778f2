/*
 * Explains a runtime permission before the system prompt and, on Allow, dismisses itself and asks
 * the host activity for that permission with the configured request code. configure must be called
 * before showing; the fields it sets are saved in onSaveInstanceState and restored in onCreate, so
 * the dialog survives recreation. For the external storage read permission, both Allow and Deny
 * send a "Permission Interaction" analytics event tagged with the choice and actionSource. Only
 * the two buttons close it.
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

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;

public class PermissionsDialog extends DialogFragment {
	/**
	 * Set in onAttach by casting the context, so the host must be an Activity; the permission
	 * result is delivered to that activity.
	 */
	Activity activity;
	String message;
	String title;
	String permission;
	String actionSource;
	String tag = this.getClass().getSimpleName();
	int requestCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		v = inflater.inflate(R.layout.permissions_explanation_dialog, container, false);
		TextView tv = (TextView) v.findViewById(R.id.msg_text);
		tv.setText(message);

		tv = (TextView) v.findViewById(R.id.title_text);
		tv.setText(title);

		View allow = v.findViewById(R.id.allow_button);
		allow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Case-insensitive comparison; only this permission is tracked.
				if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Analytics.track(new AnalyticsEvent.Builder()
							.setEventName("Permission Interaction")
							.addProperty("permissionType", "photos")
							.addProperty("promptType", "priming")
							.addProperty("selection", "allow")
							.addProperty("actionSource", actionSource)
							.build());
				}
				PermissionsDialog.this.dismiss();
				// The system reports the outcome through the activity's onRequestPermissionsResult
				// with this requestCode.
				ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
			}
		});

		View deny = v.findViewById(R.id.deny_button);
		deny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VeriLog.logInfo(tag, "user dismisses permissions dialog");
				if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Analytics.track(new AnalyticsEvent.Builder()
							.setEventName("Permission Interaction")
							.addProperty("permissionType", "photos")
							.addProperty("promptType", "priming")
							.addProperty("selection", "deny")
							.addProperty("actionSource", actionSource)
							.build());
				}
				// Deny only logs, tracks and closes; no permission request is made.
				PermissionsDialog.this.dismiss();
			}
		});

		// Together with setCanceledOnTouchOutside(false) in onCreateDialog, this ignores both Back
		// and outside taps.
		setCancelable(false);

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (Activity) context;
	}

	/**
	 * actionSource is sent with the analytics events.
	 */
	public void configure(String permission, int requestCode, String title, String msg, String actionSource) {
		this.message = msg;
		this.title = title;
		this.permission = permission;
		this.requestCode = requestCode;
		this.actionSource = actionSource;
	}

	public PermissionsDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null on first creation, when the fields come from configure instead.
		if (savedInstanceState != null) {
			this.message = savedInstanceState.getString("message");
			this.title = savedInstanceState.getString("title");
			this.permission = savedInstanceState.getString("permission");
			this.requestCode = savedInstanceState.getInt("requestCode");
			this.actionSource = savedInstanceState.getString("actionSource");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate.
		outState.putString("message", message);
		outState.putString("title", title);
		outState.putString("permission", permission);
		outState.putInt("requestCode", requestCode);
		outState.putString("actionSource", actionSource);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
