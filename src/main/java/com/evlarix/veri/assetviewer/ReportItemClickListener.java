/*
 * Submits the reason item bound to a report row to the view model whenever the row is clicked,
 * reaching the view model through the holder's activity.
 */
package com.evlarix.veri.assetviewer;

import android.view.View;

class ReportItemClickListener implements View.OnClickListener {
    final AssetReportActivity.ReportRowViewHolder holder;
    final AssetReportActivity activity;

    ReportItemClickListener(AssetReportActivity.ReportRowViewHolder holder, AssetReportActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        holder.activity.viewModel.submitReport(holder.reasonItem);
    }

}
