/*
 * Receives the reply to the attribution upload started by
 * OnboardingRepository.uploadAttributionForExistingAccount and passes it into the result holder
 * that method created and returned. An error becomes a Resource with code 2 and the server
 * message, and success becomes code 1 with no data.
 */
package com.evlarix.veri.onboarding.data;

import androidx.lifecycle.z;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.result.Resource;

class AttributionUploadCallback extends Callback<Void>{
    final z<Resource<Void>> result;
    final OnboardingRepository repository;

    AttributionUploadCallback(OnboardingRepository repository, z<Resource<Void>> result){
        this.repository = repository;
        this.result = result;
    }

    @Override
    public void onError(String message) {
        AppLogger.logError("OnboardingRepo", "error sending attribution, " + message);
        result.b(new Resource(2, null, message));
    }

    @Override
    public void onSuccess(Void value, Object... extra) {
        AppLogger.logInfo("OnboardingRepo", "successfully uploaded attribution info for existing account, clearing locally");
        // Passing null clears the attribution held by the user repository. The sending method
        // already did the same before the request went out.
        this.repository.app.getUserRepo().setAttribution((Attribution) null);
        result.b(new Resource(1, null, null));
    }
}
