/*
 * Animation that moves the owner's time layout by rewriting its right margin on each frame.
 */
package com.evlarix.veri.photosfeed;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

class SlideInAnimation extends Animation {
    final ScrollbarController owner;
    final RelativeLayout.LayoutParams params;
    final int startMargin;
    final int targetMargin;

    SlideInAnimation(ScrollbarController owner, RelativeLayout.LayoutParams params, int startMargin, int targetMargin) {
        this.owner = owner;
        this.params = params;
        this.startMargin = startMargin;
        this.targetMargin = targetMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        RelativeLayout.LayoutParams layoutParams = this.params;
        // The margin is startMargin plus targetMargin scaled by progress. With 0 and 120, progress
        // 0.5 gives 60 and the end value is 120. The int cast truncates toward zero, so -39.6
        // becomes -39.
        layoutParams.rightMargin = (int) (((float) this.startMargin) + (((float) this.targetMargin) * interpolatedTime));
        // The mutated params are set again so the view lays out with the new margin.
        owner.timeLayout.setLayoutParams(layoutParams);
    }
}
