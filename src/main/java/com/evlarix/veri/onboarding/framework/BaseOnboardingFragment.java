/*
 * Shared base for the onboarding fragments. On attach it keeps the host as an OnboardingActivity,
 * and in onCreate it gets the OnboardingViewModel scoped to that activity, so every onboarding
 * fragment in the same activity shares one view model. Two helpers show or hide the soft keyboard
 * through the activity's input method service.
 */
package com.evlarix.veri.onboarding.framework;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel;

public class BaseOnboardingFragment extends androidx.fragment.app.Fragment {

    OnboardingViewModel viewModel;
    OnboardingActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // OnboardingActivity.
        activity = (OnboardingActivity) context;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        super.onCreate(savedInstanceState);
        // Subclasses may use viewModel only after calling super.onCreate(Bundle).
        viewModel = ViewModelProviders.of(getActivity()).get(com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel.class);
    }
    public void showKeyboard(View v) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * Call only while the fragment has a view: getView() is null before onCreateView and after
     * onDestroyView, and the token lookup would then throw.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

}
