/*
 * Shows the changed-terms text with two tappable spans that open the privacy and terms URLs, and
 * an agree button that records acceptance for the signed-in account before closing. Touching
 * outside does not close it. The context field is set in onAttach, which runs before onCreateView.
 */
package com.evlarix.veri.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AppSettings;

public class ChangeOfTermsDialog extends DialogFragment {
	Context context;

	public ChangeOfTermsDialog() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		v = inflater.inflate(R.layout.change_of_terms_popup, container, false);

		TextView tv = (TextView) v.findViewById(R.id.change_of_terms_body);
		String text = context.getString(R.string.cot);

		// Required for taps on the ClickableSpans below to reach their onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		// The span covers 14 characters from the first "Privacy" in the text, so the string
		// resource must contain that word with room for the span.
		int start = text.indexOf("Privacy");
		SpannableString str = new SpannableString(text);
		str.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				AppUtils.openUrl(context, getResources().getString(R.string.privacy_url));
			}
		}, start, start + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Likewise, this span covers 12 characters from the first "Terms".
		int start2 = text.indexOf("Terms");
		str.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				AppUtils.openUrl(context, getResources().getString(R.string.terms_url));
			}
		}, start2, start2 + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(str);

		View agree = v.findViewById(R.id.agree_button);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings cfg = ((VeriApplication) context.getApplicationContext()).getComponents().getUserRepo();
				// With no account nothing is saved, but the dialog still closes.
				if (cfg.getAccount() != null) {
					cfg.setTosAccepted(true, cfg.getAccount().id);
				}
				ChangeOfTermsDialog.this.dismiss();
			}
		});

		getDialog().setCanceledOnTouchOutside(false);

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
}
