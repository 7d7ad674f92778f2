/*
 * Builds the onboarding phone-number screen and keeps it in step with the view model's phone
 * state. Method a inflates the layout and wires the next button to submitPhoneNumber, the country
 * picker dialog to onCountrySelected, and the terms text to two click spans. The observer
 * registered in b copies each non-null state into the title, country label, next button and
 * tooltip, and it uses views assigned in a, so a must run first. Method c asks the view model for
 * the initial phone, and W focuses the field and shows the keyboard.
 */
package com.evlarix.veri.onboarding.framework;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.countrypicker.CountryPickerDialog;

public class PhoneEntryFragment extends BaseOnboardingFragment {

    final String TAG = PhoneEntryFragment.class.getSimpleName();

    TextView titleView;
    TextView nextButton;
    EditText phoneEditText;
    TextView countryPickerView;
    View toastView;
    /**
     * The formatter currently attached to phoneEditText; it is swapped out, not stacked, whenever
     * the country code changes.
     */
    PhoneNumberFormattingTextWatcher phoneFormatter;
    /**
     * The region code that phoneFormatter was built for. It starts null, so on API 21 and above
     * the first state's code always installs a formatter.
     */
    String countryCode;

    /**
     * Tapping the tooltip asks the view model to clear phone errors; any later state with neither
     * error flag set hides it again.
     */
    private void showToolTip(final String message) {
        toastView.setVisibility(View.VISIBLE);
        TextView messageView = (TextView) toastView.findViewById(R.id.tool_tip_tv);
        messageView.setText(message);
        toastView.setOnClickListener(v -> {
                    viewModel.clearPhoneErrors();
                }
        );
    }

    private void updateCountryCode(String code) {
        // The PhoneNumberFormattingTextWatcher constructor that takes a country code exists only
        // from API 21, so older devices never get a formatter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (!code.equals(countryCode)) {
            countryCode = code;
            // The old watcher is removed before the new one is added, so only one formatter
            // rewrites the text at a time.
            phoneEditText.removeTextChangedListener(phoneFormatter);
            phoneFormatter = new PhoneNumberFormattingTextWatcher(countryCode);
            phoneEditText.addTextChangedListener(phoneFormatter);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.onboarding_enter_phone_fragment, null, false);

        toastView = view.findViewById(R.id.toast_view);
        nextButton = (TextView) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(v -> {
            viewModel.submitPhoneNumber();
        });

        titleView = (TextView) view.findViewById(R.id.title);
        countryPickerView = (TextView) view.findViewById(R.id.country_picker_dropdown);
        phoneEditText = (EditText) view.findViewById(R.id.phone_edit_text);

        // This watcher stays attached for the life of the view, alongside whichever formatter is
        // current.
        phoneEditText.addTextChangedListener(new PhoneNumberWatcher(this));

        countryPickerView.setOnClickListener((clickView) -> {
            // Closes the keyboard first, so it is not left open over the picker dialog.
            View focusedView =  activity.getCurrentFocus();
            if(focusedView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            final CountryPickerDialog picker = CountryPickerDialog.newInstance("Select Country", true);
            picker.a(t(), "COUNTRY_PICKER");

            // On a pick, the listener logs it, calls oa on the picker and hands the country to the
            // view model; the label and formatter then update through the observer in b.
            picker.setOnCountrySelectedListener(country -> {
                AppLogger.logInfo(TAG, "country selected: " + country.getName() + ", code: " + country.getCode());
                picker.oa();
                viewModel.onCountrySelected(country);
            });
        });

        TextView termsPrivacyView = (TextView) view.findViewById(R.id.terms_privacy_text);
        termsPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());

        // Setting the text as SPANNABLE is what makes the cast of getText at the Spannable line
        // valid.
        termsPrivacyView.setText(activity.getResources().getString(R.string.terms_privacy), TextView.BufferType.SPANNABLE);

        String termsAndPrivacy = activity.getResources().getString(R.string.terms_privacy);

        int start = termsAndPrivacy.indexOf("Terms");
        // The Terms span is a fixed 12 characters from the first "Terms". For example, if "Terms"
        // is at index 20, the span covers 20 to 32.
        int end = start + 12;

        Spannable spannable = (Spannable) termsPrivacyView.getText();
        spannable.setSpan(new TermsClickSpan(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = termsAndPrivacy.indexOf("Privacy Policy");
        // This length comes from the literal, so the Privacy span always covers 14 characters.
        end = start + "Privacy Policy".length();
        spannable.setSpan(new PrivacyPolicyClickSpan(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsPrivacyView.setText(spannable);

        return view;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        viewModel.getPhoneState().a(this.I(), state -> {
            if (state != null) {
                titleView.setText(state.title);
                countryPickerView.setText(state.countryName);
                // The formatter is rebuilt only when the code differs from the stored one, so
                // repeated states leave it alone.
                updateCountryCode(state.countryCode);

                nextButton.setEnabled(state.nextEnabled);
                nextButton.setBackground(state.nextEnabled ? activity.enabledButtonBackground : activity.disabledButtonBackground);

                // The invalid EU country error takes priority over loginTexted. It clears itself
                // after 3000 ms, while the login tooltip stays until it is tapped.
                if (state.invalidEuCountry) {
                    showToolTip(activity.getResources().getString(R.string.invalid_eu_country));
                    toastView.postDelayed(() -> {
                        viewModel.clearPhoneErrors();
                    }, 3000);
                } else  if (state.loginTexted) {
                    showToolTip(activity.getResources().getString(R.string.login_texted));
                } else {
                    toastView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        // This triggers the first phone state, which the observer from b then renders.
        viewModel.prepareInitialPhone();
    }

    @Override
    public void W() {
        super.W();
        // Focus comes before showSoftInput, because the keyboard is requested for the focused
        // field.
        phoneEditText.requestFocus();

        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
