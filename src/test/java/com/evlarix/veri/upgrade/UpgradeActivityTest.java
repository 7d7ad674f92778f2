/*
 * Feeds a minVersion JSON value with version and force fields through the local
 * FirebaseRemoteConfig, starts UpgradeActivity and checks its response. A forced newer version
 * gives an uncancelable "Update required" dialog. An unforced one gives an "Update available"
 * dialog whose negative button finishes the activity. The version the test calls the same finishes
 * the activity at once with no dialog.
 */
package com.evlarix.veri.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    /**
     * Values are set before the activity is built so that any fetch and activate it starts copies
     * them into the active values; idling then runs posted work so the dialog exists before the
     * assertions.
     */
    private UpgradeActivity check(String minVersion) {
        FirebaseRemoteConfig.getInstance().setFetchedValues(Collections.singletonMap("minVersion", minVersion));
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newerForcedVersionShowsTheDialogThatCannotBeClosed() {
        UpgradeActivity activity = check("{\"version\": \"2.1.0\", \"force\": true}");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        // An uncancelable dialog cannot be dismissed by back or an outside tap, and the activity
        // stays open behind it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newerVersionShowsTheSoftDialogAndNotNowCloses() {
        UpgradeActivity activity = check("{\"version\": \"2.0.17\", \"force\": false}");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionClosesWithoutPrompt() {
        UpgradeActivity activity = check("{\"version\": \"2.0.16.1\", \"force\": true}");

        // Null means no alert dialog was shown during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }
}
