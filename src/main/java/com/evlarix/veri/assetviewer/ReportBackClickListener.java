/*
 * Click listener that treats a click as the back action by calling the report activity's
 * onBackPressed.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

class ReportBackClickListener implements View.OnClickListener {

    final AssetReportActivity activity;

    ReportBackClickListener(AssetReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
