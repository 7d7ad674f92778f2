/*
 * Offers two ways to start account deletion through the data repository, plus cancel. Each action
 * disables its own button at once, so repeated taps send one request. On success it stops auto
 * sharing, closes and shows a centered toast; on error it shows a toast and closes. The context
 * comes from onAttach.
 */
package com.evlarix.veri.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.upload.AutoSharingService;

public class DeleteAccountDialog extends DialogFragment {

	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;

		v = inflater.inflate(R.layout.delete_acct_popup, container, false);

		final View deleteButton = v.findViewById(R.id.delete_acct_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the request; the dialog closes on both success and error, so the
				// button is never re-enabled.
				deleteButton.setEnabled(false);
				VeriApplication app = ((VeriApplication) context.getApplicationContext());

				app.getComponents().getDataRepo().requestAccountDeletion(true, new Callback<Void>() {
					@Override
					public void onSuccess(Void aVoid, Object... extras) {
						AutoSharingService.stopSharing(getContext());
						DeleteAccountDialog.this.dismiss();
						Toast t = Toast.makeText(context, "A link to delete your account has been texted to you!", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}

					@Override
					public void onError(String message) {
						// This error toast keeps the default position, unlike the centered one in
						// the link path below.
						Toast.makeText(context, "Unable to contact server, try again later", Toast.LENGTH_LONG).show();
						DeleteAccountDialog.this.dismiss();
					}
				});
			}
		});

		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeleteAccountDialog.this.dismiss();
			}
		};
		// Cancel only closes; no request is sent.
		v.findViewById(R.id.cancel_button).setOnClickListener(cancelListener);

		// Second path, which asks the server to send the deletion link; its outcomes are handled
		// as for the delete button.
		final View deleteAccountButton = v.findViewById(R.id.delete_acct_link);
		deleteAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAccountButton.setEnabled(false);
				VeriApplication app = ((VeriApplication) context.getApplicationContext());

				app.getComponents().getDataRepo().sendDeleteAccountLink(new Callback<Void>() {
					@Override
					public void onSuccess(Void aVoid, Object... extras) {
						AutoSharingService.stopSharing(getContext());
						DeleteAccountDialog.this.dismiss();
						Toast t = Toast.makeText(context, "A link to delete your account has been texted to you!", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}

					@Override
					public void onError(String message) {
						Toast t = Toast.makeText(context, "Unable to contact server, try again later", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						DeleteAccountDialog.this.dismiss();
					}
				});
			}
		});

		return v;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
}
