/*
 * Builds HowItWorksActivity under Robolectric, checks that its tab layout holds exactly two tabs
 * labelled Host then Guest, and checks that a click on the close button finishes the activity.
 */
package com.evlarix.veri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowItWorksActivityTest {

    @Test
    public void showsHostAndGuestPagesAndCloses() {
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Host", tabs.getTabAt(0).getText().toString());
        assertEquals("Guest", tabs.getTabAt(1).getText().toString());

        activity.findViewById(R.id.close_button).performClick();
        // isFinishing turns true once finish has been called, before the activity is destroyed.
        assertTrue(activity.isFinishing());
    }
}
