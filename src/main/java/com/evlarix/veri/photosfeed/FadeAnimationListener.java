/*
 * Sets the time label's final alpha when a fade animation ends.
 */
package com.evlarix.veri.photosfeed;

import android.view.animation.Animation;

class FadeAnimationListener implements Animation.AnimationListener {
    final ScrollbarController owner;

    FadeAnimationListener(ScrollbarController owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animation.reset();
        // fadeCancelled is a one-shot flag: it is cleared here, and the label is left fully
        // visible instead of hidden.
        if (owner.fadeCancelled) {
            owner.fadeCancelled = false;
            owner.timeLayout.setAlpha(1.0f);
            return;
        }
        owner.timeLayout.setAlpha(0.0f);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
