/*
 * Applies each upload state to the bar: it shows or hides the bar, colours the text background and
 * sets the message.
 */
package com.evlarix.veri.misc;

import android.view.View;

import androidx.lifecycle.Observer;

import com.evlarix.veri.R;

class UploadBarObserver implements Observer<UploadState> {
    final UploadBar bar;
    UploadBarObserver(UploadBar bar)
    {
        this.bar = bar;
    }

    @Override
    public void onChanged(UploadState uploadState) {
        bar.container.setVisibility(uploadState.visible? View.VISIBLE : View.GONE);
        // Only STATE_ACTIVE gets the blue colour; STATE_DONE and any other value get the success
        // colour.
        int colorId = uploadState.state == UploadState.STATE_ACTIVE? R.color.main_blue : R.color.upload_bar_success;
        bar.text.setBackgroundColor(bar.context.getResources().getColor(colorId));
        bar.text.setText(uploadState.message);
    }
}
