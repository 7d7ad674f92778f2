/*
 * Phone-number step of onboarding, driven one way through the shared view model. Typed text is
 * stripped of separators and sent to the view model, as are country picks and Next taps. The view
 * model's PhoneState LiveData then flows back into bindState, which sets the title, country label,
 * number formatter, Next button and tooltip. The order matters: onCreate starts phone entry,
 * onCreateView builds the views, and onActivityCreated subscribes, so bindState never runs before
 * its views exist.
 */
package com.evlarix.veri.onboarding.framework;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.countrypicker.CountryInfo;
import com.evlarix.veri.countrypicker.CountryPickerDialog;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel.PhoneState;

public class EnterPhoneFragment extends BaseOnboardingFragment {


    TextView titleView;
    EditText phoneEditText;
    TextView nextButton;
    TextView countryDropdown;
    View toastView;

    PhoneNumberFormattingTextWatcher phoneWatcher;
    String countryCode;
    /**
     * Computed per instance from the runtime class, so a subclass logs under its own simple name.
     */
    final String tag = getClass().getSimpleName();


    /**
     * Runs 3000 ms after the unsupported-country tooltip appears, asking the view model to reset
     * the phone state.
     */
    private void resetEuWarning() {
        viewModel.resetPhoneState();
    }
    private void onCountrySelected(CountryPickerDialog dialog,CountryInfo country) {

        VeriLog.logInfo(tag,"country selected: " + country.getName() + ", code: " + country.getDialCode());
        dialog.dismiss();
        viewModel.onCountrySelected(country);

    }

    /**
     * A null state changes nothing. The unsupported-country warning wins over the account-exists
     * notice, and the tooltip is hidden only when neither flag is set.
     */
    private void bindState(PhoneState s){


        if(s != null) {

            titleView.setText(s.hint);
            countryDropdown.setText(s.countryLabel);
            updatePhoneFormatter(s.countryIso);

            nextButton.setEnabled(s.submitEnabled);
            nextButton.setBackground(s.submitEnabled ? activity.enabledButtonBackground : activity.disabledButtonBackground);

            if(s.unsupportedCountry) {
                showToolTip(activity.getResources().getString(R.string.invalid_eu_country));
                // Each state emitted with the flag set posts another delayed reset.
                toastView.postDelayed(() -> resetEuWarning(),3000);
            }
            else if(s.accountExists) {
                showToolTip(activity.getResources().getString(R.string.login_texted));
            }
            else
                toastView.setVisibility(View.GONE);
        }
    }

    private void showToolTip(String msg) {
        toastView.setVisibility(View.VISIBLE);
        TextView tv = toastView.findViewById(R.id.tool_tip_tv);
        tv.setText(msg);
        // Tapping the tooltip resets the phone state at once, as the timed reset does.
        toastView.setOnClickListener(this::onToolTipClicked);
    }

    private void onToolTipClicked(View v) {
        viewModel.resetPhoneState();
    }

    /**
     * On API 21 and later the formatting watcher is swapped only when the ISO code changes: "US"
     * followed by "US" keeps the current watcher, while "US" then "GB" removes the old one and
     * adds a new one. Earlier API levels get no formatter, since this constructor needs API 21. A
     * null iso throws at equals.
     */
    private void updatePhoneFormatter(String iso) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(!iso.equals(countryCode)) {
                countryCode = iso;
                phoneEditText.removeTextChangedListener(phoneWatcher);
                phoneWatcher = new PhoneNumberFormattingTextWatcher(iso);
                phoneEditText.addTextChangedListener(phoneWatcher);
            }
        }
    }

    private void showCountryPicker(View v) {

        // Closes the keyboard of whichever view has focus before the dialog covers the screen.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        CountryPickerDialog dialog = CountryPickerDialog.newInstance("Select Country", true);
        dialog.show(getFragmentManager(),"COUNTRY_PICKER");
        // The dialog is captured so the selection callback can dismiss that same instance.
        dialog.setListener((c) -> onCountrySelected(dialog,c));
    }

    private void onNextClicked(View v) {

        viewModel.submitPhoneNumber();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this step refocuses the field and asks for the
        // keyboard again.
        phoneEditText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which assigns viewModel.
        viewModel.startPhoneEntry();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater li, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = li.inflate(R.layout.onboarding_enter_phone_fragment,null);
        toastView = view.findViewById(R.id.toast_view);
        nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this::onNextClicked);
        titleView = view.findViewById(R.id.title);
        countryDropdown = view.findViewById(R.id.country_picker_dropdown);

        phoneEditText = view.findViewById(R.id.phone_edit_text);
        // Runs alongside the country formatting watcher, so the view model receives every edit,
        // including those the formatter makes.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // stripSeparators keeps only dialable characters, so "(555) 123-4567" is passed on
                // as "5551234567".
                String noPlus = PhoneNumberUtils.stripSeparators(s.toString());
                viewModel.onPhoneNumberChanged(noPlus);

            }
        });

        countryDropdown.setOnClickListener(this::showCountryPicker);


        TextView tv = (TextView) view.findViewById(R.id.terms_privacy_text);
        // LinkMovementMethod is what routes taps to the ClickableSpans. BUFFER_TYPE SPANNABLE
        // makes getText() return a Spannable, which the cast below relies on.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(activity.getResources().getString(R.string.terms_privacy), TextView.BufferType.SPANNABLE);

        String termsPrivacy = activity.getResources().getString(R.string.terms_privacy);

        Spannable stringBuilder = (Spannable) tv.getText();


        // The string resource must contain "Terms"; otherwise indexOf returns -1 and setSpan
        // throws. The span covers the 12 characters starting at that index.
        int idx = termsPrivacy.indexOf("Terms");
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.openUrl(activity,activity.getResources().getString(R.string.terms_url));
            }

        }, idx, idx+12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Span to add link to click


        // Likewise, "Privacy Policy" must occur in the resource. Its 14 characters are exactly the
        // span length.
        int idx2  = termsPrivacy.indexOf("Privacy Policy");
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.openUrl(activity,activity.getResources().getString(R.string.privacy_url));
            }

        }, idx2, idx2+14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Span to add link to click


        tv.setText(stringBuilder);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observing with the view's lifecycle owner ends the subscription when the view is
        // destroyed, and a recreated view gets a fresh one without duplicate callbacks.
        viewModel.getPhoneLive().observe(getViewLifecycleOwner(),this::bindState);
    }
}
