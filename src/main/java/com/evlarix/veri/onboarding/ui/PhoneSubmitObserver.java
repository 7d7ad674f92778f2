/*
 * Reacts to the phone lookup started by submitPhoneNumber. Each Resource first sets the loading
 * flag and the button state. Then code 1 either moves to step 2 or marks the phone as taken, and
 * code 2 maps the server error to a message. The phone draft is republished last in every case.
 */
package com.evlarix.veri.onboarding.ui;

import androidx.lifecycle.A;

import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.api.response.GuestAction;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.viewmodel.Event;

class PhoneSubmitObserver implements A<Resource<GuestAction>>{
    final OnboardingViewModel viewModel;

    PhoneSubmitObserver(OnboardingViewModel v){
        this.viewModel = v;
    }

    @Override
    public void a(Resource<GuestAction> r) {   int code = r.getCode();
        // Loading and the button mirror each other: code 3 shows loading and disables the button,
        // and any other code hides loading and re-enables it.
        viewModel.loading.b(code == 3);
        viewModel.phoneDraft.enabled = code != 3;
        switch(code){
            case 1: {
                // change state depending on if account exists, or doesn't exist yet
                GuestAction guest = r.getData();
                int action = guest.action;
                // Action 1 is the only value that moves on. Any other action keeps the user on the
                // phone step with phoneTaken set.
                if(action == 1){
                    viewModel.stepEvents.b(new Event<>(2));
                } else{
                    viewModel.phoneDraft.phoneTaken = true;
                }

                // The analytics event fires on every successful reply, including one that marks
                // the number taken.
                TrackedEvent.Builder builder = new TrackedEvent.Builder();
                builder.setEventName("Onboarding Interaction");
                builder.putProperty("action", "complete phone number");

                Analytics2.track(builder.build());
                break;
            }
            case 2: {
                String message = r.getMessage();
                viewModel.postPhoneError(message);
                break;
            }
        }
        viewModel.phoneState.b(viewModel.phoneDraft);
    }
}
