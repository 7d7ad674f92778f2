/*
 * Runnable that removes a splash fragment from the activity with a fade-out animation, and
 * afterwards hides the splash container view so it no longer shows.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.evlarix.veri.R;
import com.evlarix.veri.homefeed.framework.SplashFragment;

class FragmentSwapRunnable implements Runnable {
    final PhotosFeedActivity activity;
    final SplashFragment frag;

    FragmentSwapRunnable(PhotosFeedActivity activity, SplashFragment frag) {
        this.activity = activity;
        this.frag = frag;
    }

    @Override
    public void run() {
        FragmentTransaction transaction = activity.v().a();
        // The enter animation is 0 (none) and the exit animation is the splash fade-out.
        transaction.setCustomAnimations(0, R.anim.splash_fade_out);
        transaction.d(frag);
        transaction.b();

        // The container is hidden 500 ms later, giving the fade-out time to play before the view
        // becomes GONE.
        activity.drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.drawerLayout.findViewById(R.id.splash_container).setVisibility(View.GONE);
            }
        }, 500);
    }
}
