/*
 * Click handler for the image picker's cancel control: it sets a canceled result with no data
 * intent, then finishes the picker.
 */
package com.evlarix.veri.photosfeed;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final ImagePickerActivity activity;

    CancelClickListener(ImagePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED, null);
        activity.finish();
    }
}
