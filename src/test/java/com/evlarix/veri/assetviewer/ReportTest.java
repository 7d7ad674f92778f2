/*
 * Tests the report flow for another user's asset. The viewer's right button starts
 * AssetReportActivity for a result, the report screen walks a tree of reason rows, and its result
 * makes the viewer finish. The rows helper lays out the list, clicks the row whose text matches
 * and recurses once with null to return the rows shown next. Two more tests go one category down
 * and back, checking the step value in the view model, the root row count and the close icon.
 */
package com.evlarix.veri.assetviewer;

import static com.evlarix.veri.SignedInUser.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlarix.veri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** Clicks the reason row with this text and returns the texts of the rows shown after it. */
    private static String rows(AssetReportActivity report, String click) {
        // Laying out at a fixed size creates the child rows; getChildCount would be zero without
        // it.
        RecyclerView list = report.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.reason_text_view)).getText().toString();
            // With click null, no row text equals it, so the loop just collects every row. A match
            // clicks that row and returns the next level's rows instead.
            if (text.equals(click)) {
                list.getChildAt(i).performClick();
                settle();
                return rows(report, null);
            }
            texts.append(text).append('|');
        }
        // Each text is followed by '|', so three rows give "a|b|c|", and split("\\|") drops the
        // trailing empty piece, giving a length of 3.
        return texts.toString();
    }

    @Test
    public void aReportGoesToTheServerAndTheViewerDropsTheAsset() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Activity viewer = w.open(w.hostPhoto);
        viewer.findViewById(R.id.right_button).performClick();
        Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent; // another's asset: report it
        assertEquals(AssetReportActivity.class.getName(), request.getComponent().getClassName());
        // The viewer passes the opened asset's id under key_asset_id.
        assertEquals(w.hostPhoto, request.getLongExtra("key_asset_id", -1));
        AssetReportActivity report = Robolectric.buildActivity(AssetReportActivity.class, request).setup().get();
        // The first call picks a category; the second picks a reason inside it, and the rows then
        // shown start with the thank-you text.
        rows(report, "This shouldn't be on The Guest");
        assertTrue(rows(report, "Graphic violence").startsWith("Thank you for your report."));
        report.findViewById(R.id.done_button).performClick();
        // The report's result carries the reported asset's id under the key "ASSED_REMOVED_ID".
        assertEquals(w.hostPhoto, shadowOf(report).getResultIntent().getLongExtra("ASSED_REMOVED_ID", -1));
        // Feeding that result back to the viewer makes the viewer finish.
        shadowOf(viewer).receiveResult(request, Activity.RESULT_OK, shadowOf(report).getResultIntent());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theReasonTreeGoesDownACategoryAndBackToTheRoot() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Intent intent = new Intent().putExtra("key_asset_id", w.hostPhoto).putExtra("key_user_id", w.host.id);
        AssetReportActivity report = Robolectric.buildActivity(AssetReportActivity.class, intent).setup().get();
        // The root level shows five reason rows.
        assertEquals(5, rows(report, null).split("\\|").length);
        assertEquals("Self-harm or suicidal content|Harassment or bullying|Drug use|", rows(report, "This puts people at risk"));
        // Step 2 means one category down. Back returns to the root's five rows, and back again at
        // the root finishes the activity.
        assertEquals(2, (int) report.viewModel.getStepLiveData().getValue());
        report.onBackPressed();
        assertEquals(5, rows(report, null).split("\\|").length);
        report.onBackPressed();
        assertTrue(report.isFinishing());
    }

    @Test
    public void backFromACategoryReturnsToStepOneWithTheCloseIcon() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Intent intent = new Intent().putExtra("key_asset_id", w.hostPhoto).putExtra("key_user_id", w.host.id);
        AssetReportActivity report = Robolectric.buildActivity(AssetReportActivity.class, intent).setup().get();
        rows(report, "This puts people at risk");
        report.findViewById(R.id.back_button).performClick();
        assertEquals(1, (int) report.viewModel.getStepLiveData().getValue());
        // At step one the back button shows the close drawable.
        assertEquals(R.drawable.close_x, shadowOf(report.backButton.getDrawable()).getCreatedFromResId());
    }
}
