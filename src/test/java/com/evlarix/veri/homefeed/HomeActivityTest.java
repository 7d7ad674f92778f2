package com.evlarix.veri.homefeed;

import static com.evlarix.veri.homefeed.HomeWorld.row;
import static com.evlarix.veri.homefeed.HomeWorld.rows;
import static com.evlarix.veri.homefeed.HomeWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.createevent.CreateEventActivity;
import com.evlarix.veri.dialog.ExtendAutoShareDialog;
import com.evlarix.veri.eventsettings.EditEventActivity;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.model.BannerConfig;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.RegularPopupData;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final long DAY = 24 * 3600;
    private VeriApplication app;
    private HomeWorld world;
    private HomeActivity home;
    private ListView list;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void signIn() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        world = new HomeWorld(app, true);
    }

    private void openHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        list = home.findViewById(R.id.events_listview);
    }

    private void waitForRows(String... titles) {
        waitFor(() -> rows(list, R.id.event_title_tv, R.id.header_tv).equals(Arrays.asList(titles)));
        assertEquals(Arrays.asList(titles), rows(list, R.id.event_title_tv, R.id.header_tv));
    }

    private Intent nextScreen() {
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void upcomingEventsComeFirstThenPastOnesLatestEndFirst() {
        world.invite("Old Picnic", -5 * DAY, -4 * DAY);
        world.invite("Next Gala", 2 * DAY, 3 * DAY);
        world.invite("Soon Brunch", DAY, DAY + 3600);
        world.invite("Last Party", -2 * DAY, -DAY);

        openHome();

        waitForRows("Soon Brunch", "Next Gala", "Past Events", "Last Party", "Old Picnic");
    }

    @Test
    public void tappingAnInviteAcceptsItAndOpensItsFeed() {
        long id = world.invite("Beach Day", DAY, 2 * DAY);
        openHome();
        waitForRows("Beach Day");

        row(list, "Beach Day").performClick();

        Intent feed = nextScreen();
        assertEquals(PhotosFeedActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(feed.getBooleanExtra("key_joining_event", false));
        assertEquals(id, new Gson().fromJson(feed.getStringExtra("event_json"), Event.class).id);
        assertEquals(1, world.accepted(id));
    }

    @Test
    public void theXLeavesTheEvent() {
        long id = world.invite("Dull Meeting", DAY, 2 * DAY);
        world.invite("Fun Fair", DAY, 3 * DAY);
        openHome();
        waitForRows("Dull Meeting", "Fun Fair");

        row(list, "Dull Meeting").findViewById(R.id.close_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForRows("Fun Fair");
        assertEquals(-1, world.accepted(id)); // the server no longer lists it for this user
    }
}
