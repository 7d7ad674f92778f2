/*
 * Handles the outcome of checking the verification code through joinGroup. Loading clears
 * codeComplete and shows the spinner. An error marks the code complete again, sets a resend signal
 * and maps the server code to a message. Success records analytics, moves to step 3 and hides the
 * spinner. In every case, null included, the code draft is republished at the end, so the changes
 * made here reach the UI together.
 */
package com.evlarix.veri.onboarding.ui;

import androidx.lifecycle.A;

import com.evlarix.veri.R;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.viewmodel.Event;

class SignupObserver implements A<Resource<Void>> {
    final OnboardingViewModel viewModel;

    SignupObserver(OnboardingViewModel viewModel){
        this.viewModel = viewModel;
    }

    @Override
    public void a(Resource<Void> r) {
        if(r != null){
            switch(r.getCode()){
                case 3: { // loading
                    viewModel.codeDraft.codeComplete = false;
                    viewModel.loading.b(true);
                    break;
                }
                case 2: { // error
                    viewModel.codeDraft.codeComplete = true;
                    // A fresh Event(true) on every failure, so each failed attempt carries its own
                    // resend signal.
                    viewModel.codeDraft.resendEvent = new Event(true);

                    viewModel.loading.b(false);
                    // Same mapping as postPhoneError plus INVALID_CODE and PHONE_DOESNT_EXIST, the
                    // latter with sign-up specific text; unknown codes fall back to the general
                    // error.
                    int messageResourceId = R.string.general_api_err;
                    String message = r.getMessage();
                    if(message.equalsIgnoreCase("INVALID_CODE")){
                        messageResourceId = R.string.invalid_code_message;
                    }else if(message.equalsIgnoreCase("PHONE_ALREADY_TAKEN")){
                        messageResourceId = R.string.phone_already_taken_message;
                    }else if(message.equalsIgnoreCase("TOO_MANY_ATTEMPTS")){
                        messageResourceId = R.string.too_many_attempts_message;
                    } else if(message.equalsIgnoreCase("PHONE_DOESNT_EXIST")){
                        messageResourceId = R.string.phone_doesnt_exist_message_on_signup;
                    }

                    viewModel.errorEvents.b(new Event(messageResourceId));
                    break;
                }
                case 1: { // success
                    TrackedEvent.Builder b = new TrackedEvent.Builder();
                    b.setEventName("Onboarding Interaction");
                    b.putProperty("action", "complete verification code");
                    Analytics2.track(b.build());

                    // Step 3 is posted before codeComplete and loading change; the draft itself
                    // reaches observers only in the final republish.
                    viewModel.stepEvents.b(new Event<>(3));
                    viewModel.codeDraft.codeComplete = true;
                    viewModel.loading.b(false);
                }
            }
        }
        viewModel.codeState.b(viewModel.codeDraft);
    }
}
