/*
 * Reports the result of the resend started by requestVerificationCode. Success posts the just-sent
 * message id through errorEvents, and an error code from the server goes through postPhoneError.
 * Loading states and null values are ignored. No draft or loading flag is changed here.
 */
package com.evlarix.veri.onboarding.ui;

import androidx.lifecycle.A;

import com.evlarix.veri.R;
import com.evlarix.veri.api.response.GuestAction;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.viewmodel.Event;

class SendCodeObserver implements A<Resource<GuestAction>>{
    final OnboardingViewModel viewModel;

    SendCodeObserver(OnboardingViewModel viewModel){
        this.viewModel = viewModel;
    }

    @Override
    public void a(Resource<GuestAction> r) {
        if(r != null) {
            switch (r.getCode()) {
                case 1: {
                    viewModel.errorEvents.b(new Event<>(R.string.just_sent));

                    break;
                }
                case 2: {
                    String message = r.getMessage();

                    viewModel.postPhoneError(message);
                    break;
                }
            }
        }
    }
}
