/*
 * Dialog fragment with ok and cancel buttons for an unconfirmed account. Both buttons call oa() on
 * it, and ok also cancels the opt-in through OnboardingViewModel. b(Bundle) fetches that view
 * model from ViewModelProviders, keyed to whatever h() returns. The ok button therefore relies on
 * b having run before it is clicked, or viewModel is still null.
 */
package com.evlarix.veri.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.R;
import com.evlarix.veri.onboarding.ui.OnboardingViewModel;

public class UnconfirmedAccountDialog extends DialogFragment {

    OnboardingViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.unconfirmed_account_popup, container, false);

        view.findViewById(R.id.ok_button).setOnClickListener(new ConfirmOkListener(this));
        view.findViewById(R.id.cancel_button).setOnClickListener(new CancelListener(this));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        viewModel = ViewModelProviders.of(h()).get(OnboardingViewModel.class);
    }

}
