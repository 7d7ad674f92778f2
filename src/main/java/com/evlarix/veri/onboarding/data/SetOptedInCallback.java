/*
 * Reports the outcome of the code check sent by OnboardingRepository.joinGroup. An error passes
 * the message on with code 2. Success first sets the repository's optedIn flag, then reports code
 * 1, which SignupObserver turns into the next step.
 */
package com.evlarix.veri.onboarding.data;

import androidx.lifecycle.z;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.result.Resource;

class SetOptedInCallback extends Callback<Void>{
    final z<Resource<Void>> result;
    final OnboardingRepository repository;

    SetOptedInCallback(OnboardingRepository repository, z<Resource<Void>> result){
        this.repository = repository;
        this.result = result;
    }


    @Override
    public void onError(String message) {
        result.b(new Resource(2, null, message));
    }

    @Override
    public void onSuccess(Void value, Object... extra) {
        // Set before reporting, so a createAccount triggered later sends verified as true.
        repository.setOptedIn(true);
        result.b(new Resource(1, null, null));
    }
}
