/*
 * Click listener that asks the user to confirm turning off WiFi-only upload. It calls the view
 * model's forced upload only when the user taps Yes.
 */
package com.evlarix.veri.photosfeed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class WifiOnlyClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;
    WifiOnlyClickListener(PhotosFeedActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Disable WiFi only upload and share photos now?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.viewModel.forceUpload();
                    }
                })
                .setNegativeButton("No", null)
                .create();
        // Touches outside the dialog do not close it, so the user has to choose a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
