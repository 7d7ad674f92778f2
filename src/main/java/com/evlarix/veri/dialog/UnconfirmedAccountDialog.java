/*
 * A two-button onboarding popup. OK dismisses the dialog and calls completeStep on the
 * OnboardingViewModel, and cancel only dismisses. The view model is looked up in
 * onActivityCreated, which runs after onCreateView but before the user can tap a button, so the
 * field is set by the time OK is handled.
 */
package com.evlarix.veri.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.R;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel;

public class UnconfirmedAccountDialog extends DialogFragment {

    OnboardingViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.unconfirmed_account_popup, container, false);

        view.findViewById(R.id.ok_button).setOnClickListener(view1 -> {
            // Dismissing first closes the popup before the view model advances the step. viewModel
            // was assigned in onActivityCreated.
            dismiss();
            viewModel.completeStep();
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(view12 -> {
            dismiss();
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders scopes the model to getActivity(), so completeStep() acts on the same
        // OnboardingViewModel instance that other callers using that owner receive.
        viewModel = ViewModelProviders.of(getActivity()).get(OnboardingViewModel.class);
    }
}
