/*
 * Clickable text span that reads the terms_url string through the fragment's A() result and opens
 * it with Utils.openUrl on the fragment's context field.
 */
package com.evlarix.veri.dialogs;

import android.text.style.ClickableSpan;
import android.view.View;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;

class TermsLinkSpan extends ClickableSpan {
    final ChangeOfTermsFragment fragment;

    TermsLinkSpan(ChangeOfTermsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Utils.openUrl(fragment.context, fragment.A().getString(R.string.terms_url));
    }
}
