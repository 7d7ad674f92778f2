package com.evlarix.veri.onboarding.framework;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.lifecycle.ac;

import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel;

/**
 * Shared base for onboarding steps. It holds the host activity and the view model.
 */
public class BaseOnboardingFragment extends androidx.fragment.app.d_2 {

    OnboardingViewModel viewModel;
    OnboardingActivity activity;

    @Override
    public void a(Context context) {
        super.a(context);
        // The host context must be an OnboardingActivity; any other type throws ClassCastException
        // here.
        activity = (OnboardingActivity) context;
    }
    @Override
    public void a(@Nullable Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        super.a(savedInstanceState);
        // Subclasses may use viewModel only after calling super.a(Bundle).
        viewModel = ac.a(r()).a(com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel.class);
    }
    public void showKeyboard(View v) {
        InputMethodManager mgr = (InputMethodManager) r().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)r().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown forcibly.
        imm.hideSoftInputFromWindow(C().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

}
