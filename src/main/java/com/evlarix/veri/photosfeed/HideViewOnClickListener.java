/*
 * Hides a captured view when clicked, using setVisibility(8), which is View.GONE.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class HideViewOnClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;
    final View view;

    HideViewOnClickListener(PhotosFeedActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        // this.view is the view captured at construction; the clicked view passed in as a
        // parameter is ignored.
        this.view.setVisibility(8);
    }
}
