/*
 * When run, applies a fragment transaction to the splash fragment with the splash_fade_out
 * animation resource. It then hides the splash_container view and calls markInviteShown on the
 * activity's view model, in that order.
 */
package com.evlarix.veri.onboarding.framework;

import android.view.View;

import androidx.fragment.app.E;

import com.evlarix.veri.R;
import com.evlarix.veri.homefeed.framework.SplashFragment;

class SplashDismissRunnable implements Runnable {

    final OnboardingActivity activity;
    final SplashFragment fragment;
    final View rootView;

    SplashDismissRunnable(OnboardingActivity activity, SplashFragment fragment, View rootView) {
        this.activity = activity;
        this.fragment = fragment;
        this.rootView =  rootView;
    }

    @Override
    public void run() {
        E transaction = activity.v().a();
        transaction.a(0, R.anim.splash_fade_out);
        transaction.d(fragment);
        transaction.b();

        // The container is looked up from rootView when the runnable executes, not at
        // construction.
        this.rootView.findViewById(R.id.splash_container).setVisibility(View.GONE);
        activity.viewModel.markInviteShown();
    }
}
