/*
 * Extend button: it starts the requests only when endTime differs from the original; an unchanged
 * time just calls oa().
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class ExtendClickListener implements View.OnClickListener {
    final ExtendAutoShareFragment fragment;

    ExtendClickListener(ExtendAutoShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.endTime.getTimeInMillis() != fragment.originalEndMillis) {
            fragment.requestExtension();
        } else {
            fragment.oa();
        }
    }
}
