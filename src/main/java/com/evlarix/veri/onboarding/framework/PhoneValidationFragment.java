/*
 * Runs the code-entry step of onboarding: each edit of the code field goes to the view model
 * through onCodeChanged, and the Verify button calls verifyCode. The view model answers with
 * CodeState, which updateState uses to show the formatted phone number, enable Verify only for a
 * valid code, and clear the field when a retry event arrives. A resend link asks for a new code
 * and locks itself for a 30-second CountDownTimer, which is cancelled when the view is destroyed
 * or the back button is tapped.
 */
package com.evlarix.veri.onboarding.framework;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.dialog.UnconfirmedAccountDialog;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel;

import java.util.Locale;

public class PhoneValidationFragment extends BaseOnboardingFragment {

    private ImageView backButton;
    EditText codeInput;
    TextView verifyButton;
    TextView countdownText;
    TextView resendText;
    /**
     * Null until the first resend; at most one timer runs because startResendCountdown cancels the
     * previous one before making a new one.
     */
    CountDownTimer resendTimer;
    TextView noSmsText;

    private final String tag = getClass().getSimpleName();

    private void onVerifyClicked(View v) {
        viewModel.verifyCode(codeInput.getText().toString());
    }

    /**
     * Example: the label starts at (Retry in 30), each 1000 ms tick shows the remaining
     * milliseconds divided by 1000 (29400 becomes 29), and onFinish hides the label and enables
     * the link again.
     */
    private void startResendCountdown() {
        int timeInSecs = 30;
        countdownText.setText("(Retry in " + timeInSecs + ")");
        countdownText.setVisibility(View.VISIBLE);
        disableResend();
        if (resendTimer != null) {
            resendTimer.cancel();
        }

        resendTimer = new CountDownTimer(timeInSecs * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText("(Retry in " + millisUntilFinished / 1000 + ")");
            }

            public void onFinish() {
                countdownText.setVisibility(View.INVISIBLE);
                enableResend();
            }

        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume, in addition to the delayed request set up in onCreateView.
        showKeyboard(codeInput);
        codeInput.requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled here, when the views go away, so its callbacks stop changing
        // them; while only paused it keeps running so the countdown still finishes.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VeriLog.logInfo(tag, "onCreateView");

        View view = inflater.inflate(R.layout.onboarding_phone_validation_fragment, container, false);

        noSmsText = view.findViewById(R.id.no_sms_access);
        String noSMSText = getString(R.string.no_sms_access);
        // The string must contain Tap: indexOf returns -1 otherwise and setSpan throws. The text
        // from Tap to the end is underlined and colored like a link.
        int startIndex = noSMSText.indexOf("Tap");
        int length = noSMSText.length();
        Spannable wordtoSpan = new SpannableString(noSMSText);
        wordtoSpan.setSpan(new UnderlineSpan(), startIndex, length, 0);
        wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hyperlink_color)), startIndex, length, 0);
        noSmsText.setText(wordtoSpan);

        noSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UnconfirmedAccountDialog().show(activity.getSupportFragmentManager(), "no_sms");
            }
        });

        codeInput = view.findViewById(R.id.phone_validation_input_field);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is forwarded whole, so codeState.codeValid always reflects the
                // current text.
                viewModel.onCodeChanged(s.toString());
            }
        });

        verifyButton = view.findViewById(R.id.verify_me_button);
        verifyButton.setOnClickListener(v -> onVerifyClicked(v));

        // update countdown text view & sendage again listener
        countdownText = view.findViewById(R.id.countdown_textview);
        resendText = view.findViewById(R.id.sendagain_textview);
        String resend = getString(R.string.send_code_again);
        // The same rule applies here: the resend string must contain Try, and the text from there
        // to the end is styled as the link.
        int resendStartIndex = resend.indexOf("Try");
        int resendEndIndex = resend.length();
        Spannable wordtoSpan2 = new SpannableString(resend);
        wordtoSpan2.setSpan(new UnderlineSpan(), resendStartIndex, resendEndIndex ,0);
        wordtoSpan2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hyperlink_color)), resendStartIndex, resendEndIndex, 0);
        resendText.setText(wordtoSpan2);
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown starts before the request, so the link is already disabled when a
                // second tap could come in.
                startResendCountdown();
                viewModel.requestVerificationCode();
            }
        });

        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelled before leaving, so tick callbacks stop updating this screen's views.
                if (resendTimer != null) {
                    resendTimer.cancel();
                }

                activity.onBackPressed();
            }
        });
        // Created on the thread running onCreateView, so the delayed focus request runs there one
        // second later.
        final Handler handler = new Handler();
        // Focus and keyboard are requested again one second after the view is built, in addition
        // to onResume().
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(codeInput);
                codeInput.requestFocus();
            }
        }, 1000); //the time is in milliseconds

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation, before observers are attached in onActivityCreated.
        viewModel.startCodeEntry();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observed with the view lifecycle owner, so updateState only runs while a view exists for
        // getView() to return.
        viewModel.getCodeLive().observe(this.getViewLifecycleOwner(), this::updateState);
    }

    private void enableResend() {
        resendText.setAlpha(1f);
        resendText.setEnabled(true);
    }

    private void disableResend() {
        resendText.setAlpha(0.5f);
        resendText.setEnabled(false);
    }

    private void updateState(OnboardingViewModel.CodeState codeState) {
        if (codeState != null) {
            // formatNumber is called with the default locale's country only on Lollipop and later;
            // below that the raw number is shown. A null result from formatting falls back to the
            // raw value.
            TextView phoneNumberText = getView().findViewById(R.id.text_2);
            String phoneNumber = codeState.phoneNumber;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber,
                        Locale.getDefault().getCountry());
            }
            phoneNumberText.setText(phoneNumber != null ? phoneNumber : codeState.phoneNumber);
            // Enabled state and background come from the same flag, so the button's look always
            // matches whether it can be tapped.
            verifyButton.setEnabled(codeState.codeValid);
            verifyButton.setBackground(codeState.codeValid ? activity.enabledButtonBackground : activity.disabledButtonBackground);

            if (codeState.retryEvent != null) {
                // The retry event clears the input only when its content is non-null.
                if (codeState.retryEvent.getContentIfNotHandled() != null) {
                    codeInput.getText().clear();
                }
            }
        }
    }
}
