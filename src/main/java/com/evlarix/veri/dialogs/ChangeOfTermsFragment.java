/*
 * Shows the updated-terms dialog: it turns two phrases of the terms string into clickable spans,
 * wires the agree button to SyncToggleListener and turns off cancelling by outside taps. The
 * context for the string is stored in onAttach, which runs before onCreateView.
 */
package com.evlarix.veri.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;

/**
 * Displays Update to Terms Dialog
 */
public class ChangeOfTermsFragment extends DialogFragment {

    Context context;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedState) {
        View v = inf.inflate(R.layout.change_of_terms_popup, container, false);

        TextView body = v.findViewById(R.id.change_of_terms_body);
        String text = context.getString(R.string.cot);

        // LinkMovementMethod is what lets the spans receive taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        // The string must contain "Privacy" with at least 14 characters from its start, since the
        // index goes to setSpan unchecked; the span covers exactly those 14 characters.
        int privacyIndex = text.indexOf("Privacy");
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new PrivacyLinkSpan(this), privacyIndex, privacyIndex + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Same rule for "Terms", with a 12-character span; indexOf finds only the first
        // occurrence.
        int termsIndex = text.indexOf("Terms");
        spannable.setSpan(new TermsLinkSpan(this), termsIndex, termsIndex + 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        body.setText(spannable);

        View agreeButton = v.findViewById(R.id.agree_button);
        agreeButton.setOnClickListener(new SyncToggleListener(this));

        pa().setCanceledOnTouchOutside(false);

        return v;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
    }
}
