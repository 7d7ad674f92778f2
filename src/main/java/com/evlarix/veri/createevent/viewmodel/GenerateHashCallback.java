package com.evlarix.veri.createevent.viewmodel;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.HashResponse;

class GenerateHashCallback extends Callback<HashResponse> {
    final CreateEventViewModel2 viewModel;

    GenerateHashCallback(CreateEventViewModel2 viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(HashResponse hashResponse, Object[] extra) {
        // No separate lookup is made, so a generated code counts as available.
        viewModel.codeAvailable = true;
        viewModel.eventHash = hashResponse.hash;
        viewModel.hashState.hash().b(hashResponse.hash);
        viewModel.hashState.loading().b(false);
        viewModel.hashState.status().b(new StatusMessage(true, "Your Invite Code Is Available"));
    }

    @Override
    public void onError(String msg) {
        viewModel.codeAvailable = false;
        viewModel.hashState.loading().b(false);
        AppLogger.logError("CreateEventViewModel", "error auto-generating hash: " + msg);
        viewModel.hashState.status().b(new StatusMessage(false, "Error generating event code"));
    }
}
