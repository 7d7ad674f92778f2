/*
 * Carries the reply to the phone lookup sent by OnboardingRepository.fetchAccountDetails back into
 * that method's result holder. An error becomes a Resource with code 2 and the message. A reply
 * becomes code 1 carrying the GuestAction that PhoneSubmitObserver reads to decide the next step.
 */
package com.evlarix.veri.onboarding.data;

import androidx.lifecycle.z;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.GuestAction;
import com.evlarix.veri.result.Resource;

class FetchProfileCallback extends Callback<GuestAction>{
    final z<Resource<GuestAction>> result;
    final OnboardingRepository repository;

    FetchProfileCallback(OnboardingRepository repository, z<Resource<GuestAction>> result){
        this.repository = repository;
        this.result = result;
    }


    @Override
    public void onError(String message) {
        result.a(new Resource<>(2, null, message));
    }

    @Override
    public void onSuccess(GuestAction value, Object... extra) {
        AppLogger.logInfo("OnboardingRepo", "success");
        result.a(new Resource<>(1, value, null));

    }
}
