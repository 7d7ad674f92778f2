/*
 * Opens the photos feed for the ViewerWorld event and taps a grid cell to open the viewer inside
 * the feed. It then swipes the pager and checks that the poster name changes and the viewer's
 * position follows the pager. Finally it taps exit and checks that the viewer is hidden and the
 * pager's adapter is empty.
 */
package com.evlarix.veri.assetviewer;

import static com.evlarix.veri.SignedInUser.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlarix.veri.R;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedViewerTest {

    /**
     * Reads the poster name that the viewer shows for its current asset.
     */
    private static String poster(Activity activity) {
        return ((TextView) activity.findViewById(R.id.name_text_view)).getText().toString();
    }

    @Test
    public void aFeedCellOpensTheViewerASwipeShowsTheNextAssetAndExitEmptiesIt() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosFeedActivity.class)
                .putExtra("event_json", new Gson().toJson(w.event));
        Activity feed = Robolectric.buildActivity(PhotosFeedActivity.class, intent).setup().get();
        settle();
        RecyclerView grid = feed.findViewById(R.id.recyclerview);
        // A RecyclerView creates no view holders until it is laid out, so it is measured and laid
        // out at a fixed 480 by 1600. Without this, findViewHolderForAdapterPosition(1) would
        // return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertFalse(ViewerWorld.viewer(feed).isHidden());
        String first = poster(feed);
        ((ViewPager) feed.findViewById(R.id.photo_viewer_pager)).setCurrentItem(1);
        settle();
        assertNotEquals(first, poster(feed));
        // The viewer's currentPosition follows the pager item set above.
        assertEquals(1, ViewerWorld.viewer(feed).currentPosition);
        feed.findViewById(R.id.asset_viewer_exit_button).performClick();
        settle();
        assertEquals(true, ViewerWorld.viewer(feed).isHidden());
        // Exit also empties the pager's adapter, not just hides the viewer.
        assertEquals(0, ((ViewPager) feed.findViewById(R.id.photo_viewer_pager)).getAdapter().getCount());
    }
}
