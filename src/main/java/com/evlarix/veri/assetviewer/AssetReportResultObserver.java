package com.evlarix.veri.assetviewer;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Observer;

import com.evlarix.veri.assetviewer.report.ReportDetails;
import com.evlarix.veri.viewmodel.Event;

/**
 * Reacts to the report view model's result event. A ReportDetails that has not yet been handled
 * goes back to the caller as RESULT_OK, with its event id and reason text as extras. The activity
 * finishes in every case, including when the event was already handled or its content is null.
 */
class AssetReportResultObserver implements Observer<Event<ReportDetails>> {
    final AssetReportActivity activity;

    AssetReportResultObserver(AssetReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Event<ReportDetails> reportResultEvent) {

        // result returned successfully
        ReportDetails result = reportResultEvent.getContentIfNotHandled();
        if (result != null) {

            Intent i = new Intent();

            i.putExtra("ASSED_REMOVED_ID", result.eventId);
            i.putExtra("key_report_reason", result.reasonText);
            activity.setResult(Activity.RESULT_OK, i);
        }

        // finish even if there is no result
        activity.finish();
    }
}
