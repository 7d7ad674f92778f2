/*
 * Robolectric tests of the home screen, run against the test server through HomeWorld. HomeWorld
 * seeds events and invites as start and end offsets in seconds, opens HomeActivity, and finds list
 * rows and dialogs. Each test taps a card, button, prompt or banner, then checks the intent of the
 * next screen, the dialog state, or what the server now holds. Screens receive events as JSON in
 * the "event_json" extra, which event() decodes with Gson, and serverStart and serverEnd read an
 * event's times back from the server in seconds.
 */
package com.evlarix.veri.homefeed;

import static com.evlarix.veri.SignedInUser.settle;
import static com.evlarix.veri.SignedInUser.waitFor;
import static com.evlarix.veri.homefeed.HomeWorld.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.createevent.CreateEventActivity;
import com.evlarix.veri.eventsettings.EditEventActivity;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.model.BannerConfig;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.RegularPopupData;
import com.evlarix.veri.photosfeed.DeviceMedia;
import com.evlarix.veri.photosfeed.ImagePickerActivity;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Seconds in a day, 24 × 3600 = 86400, used for the offsets passed to HomeWorld.
     */
    private static final long DAY = 24 * 3600;

    /**
     * The cast reaches the application's own fields, such as bannerLive, popupLive, sessionState
     * and getComponents.
     */
    private static VeriApplication app() {
        return (VeriApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * With true the terms dialog does not appear; theTermsDialogShowsUntilAccepted builds a second
     * HomeWorld with false to get it.
     */
    private final HomeWorld world = new HomeWorld(app(), true);

    /**
     * Decodes the event that a started screen received as JSON in its "event_json" extra.
     */
    private static Event event(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra("event_json"), Event.class);
    }

    @Test
    public void upcomingEventsComeFirstThenPastOnesLatestEndFirst() {
        world.invite("Old Picnic", -5 * DAY, -4 * DAY);
        world.invite("Next Gala", 2 * DAY, 3 * DAY);
        world.invite("Soon Brunch", DAY, DAY + 3600);
        world.invite("Last Party", -2 * DAY, -DAY);

        world.openHome();

        // Upcoming events come in start order (one day, then two days ahead), then the "Past
        // Events" header, then past events by latest end: ended one day ago, then four days ago.
        world.waitForRows("Soon Brunch", "Next Gala", "Past Events", "Last Party", "Old Picnic");
    }

    @Test
    public void tappingAnInviteAcceptsItAndOpensItsFeed() {
        long id = world.invite("Beach Day", DAY, 2 * DAY);
        world.openHome();
        world.waitForRows("Beach Day");

        row(world.list, "Beach Day").performClick();

        // The intent of the activity the tap started; its extras carry what the new screen needs.
        Intent feed = world.nextScreen();
        assertEquals(PhotosFeedActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(feed.getBooleanExtra("key_joining_event", false));
        assertEquals(id, event(feed).id);
        // accepted(id) reads the user's state for this event from the server: 1 once the tap has
        // accepted it.
        assertEquals(1, world.accepted(id));
    }

    @Test
    public void theXLeavesTheEvent() {
        long id = world.invite("Dull Meeting", DAY, 2 * DAY);
        world.invite("Fun Fair", DAY, 3 * DAY);
        world.openHome();
        world.waitForRows("Dull Meeting", "Fun Fair");

        row(world.list, "Dull Meeting").findViewById(R.id.close_button).performClick();
        // The close button only asks first; leaving happens on the positive answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        world.waitForRows("Fun Fair");
        assertEquals(-1, world.accepted(id)); // the server no longer lists it for this user
    }

    @Test
    public void theHostsEditFetchesTheEventAndOpensTheEditScreen() {
        // The signed-in user hosts this event, which gives its card the edit button; the empty
        // string is the event code.
        long id = world.event(world.user.token, "Our Wedding", "", DAY, 2 * DAY);
        world.openHome();
        world.waitForRows("Our Wedding");

        row(world.list, "Our Wedding").findViewById(R.id.edit_event_button).performClick();

        Intent edit = world.nextScreen();
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, event(edit).id);
        assertEquals("Our Wedding", event(edit).name);
    }

    @Test
    public void extendMovesTheEndOfALiveEventOnTheServer() {
        // A live event that started an hour ago and ends an hour from now.
        long id = world.event(world.user.token, "Long Night", "", -3600, 3600);
        world.openHome();
        world.waitForRows("Long Night");

        row(world.list, "Long Night").findViewById(R.id.extend_button).performClick();
        View extend = world.dialog("ExtendEventDialog").getView();
        extend.findViewById(R.id.end_time_tv).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The server's end in seconds is turned into a UTC calendar in milliseconds, and the
        // picker is set two hours later at minute 30.
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTimeInMillis(serverEnd(id) * 1000);
        end.add(Calendar.HOUR_OF_DAY, 2);
        picker.updateTime(end.get(Calendar.HOUR_OF_DAY), 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        extend.findViewById(R.id.extend_button).performClick();

        // The picker changes only the time of day, so when adding two hours rolled the calendar
        // past midnight (new hour below 2) the day is stepped back; for example, an end at 23:10
        // becomes 01:10 the next day, so the expected time is 01:30 on the original date.
        end.add(Calendar.DAY_OF_MONTH, end.get(Calendar.HOUR_OF_DAY) < 2 ? -1 : 0); // the date stays
        end.set(Calendar.MINUTE, 30);
        long expected = end.getTimeInMillis() / 1000;
        // The extend request is asynchronous, so the test polls the server until its end time
        // matches.
        waitFor(() -> serverEnd(id) == expected);
    }

    private long serverEnd(long id) {
        // The event's JSON from the server holds end_time in seconds.
        return world.user.server.call("GET", "/v2/event/" + id, world.user.token, null).getAsJsonObject().get("end_time").getAsLong();
    }

    @Test
    public void theEndOfEventPromptOpensThePickerForThatEvent() throws Exception {
        // The event ran from three hours ago to one hour ago, so it is already over.
        long id = world.event(world.user.token, "Garden Party", "", -3 * 3600, -3600);
        world.openHome();
        world.waitForRows("", "Past Events", "Garden Party"); // the blank card leads when nothing is ahead
        // A small JPEG is written under a camera folder in the cache and registered with
        // DeviceMedia, so the device has a photo to offer.
        File photo = new File(app().getCacheDir(), "DCIM/Camera/IMG_2.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DeviceMedia.install(app().getCacheDir(), photo);

        // Reopening home with the event id in "key_show_upload_dialog" brings up the end-of-event
        // prompt for that event.
        world.openHome(new Intent(app(), HomeActivity.class).putExtra("key_show_upload_dialog", id));
        DialogFragment prompt = world.dialog("share_dialog");
        prompt.getDialog().onBackPressed(); // only yes or no answers the prompt
        assertTrue(prompt.getDialog().isShowing());
        prompt.getView().findViewById(R.id.yes_tv).performClick();

        Intent picker = world.nextScreen();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getLongExtra("key_event_id", 0));
        assertEquals("Garden Party", picker.getStringExtra("key_event_name"));
        // The picker's extras are in milliseconds, so the server's seconds are multiplied by 1000
        // before comparing.
        assertEquals(serverStart(id) * 1000, picker.getLongExtra("key_start_time", 0));
        assertEquals(serverEnd(id) * 1000, picker.getLongExtra("key_end_time", 0));
        assertTrue(picker.getBooleanExtra("key_apply_filter", false) && picker.getBooleanExtra("key_select_all", false));
        assertEquals("end event prompt", picker.getStringExtra("key_source"));
    }

    private long serverStart(long id) {
        return world.user.server.call("GET", "/v2/event/" + id, world.user.token, null).getAsJsonObject().get("start_time").getAsLong();
    }

    @Test
    public void aPushRefreshesTheList() {
        world.invite("First Party", DAY, 2 * DAY);
        world.openHome();
        world.waitForRows("First Party");

        world.invite("Second Party", 2 * DAY, 3 * DAY);
        // The "push_received" broadcast makes the screen reload, which picks up the event invited
        // after the list first loaded.
        app().sendBroadcast(new Intent("push_received"));

        world.waitForRows("First Party", "Second Party");
    }

    @Test
    public void createOpensTheCreateScreenWithTheUsersNameAndEmail() {
        // The email is saved on the stored account before home opens, so the create screen can
        // receive it as an extra.
        AppSettings settings = app().getComponents().getUserRepo();
        AccountData account = settings.getAccount();
        account.email = "gil@mail.example";
        settings.saveAccount(account);
        world.openHome();

        world.home.findViewById(R.id.create_button).performClick();

        Intent create = world.nextScreen();
        assertEquals(CreateEventActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("Gil Guest", create.getStringExtra("key_host_name"));
        assertEquals("gil@mail.example", create.getStringExtra("key_host_email"));
    }

    @Test
    public void theTermsDialogShowsUntilAccepted() {
        // With false the terms dialog appears when home opens.
        HomeWorld newTerms = new HomeWorld(app(), false);
        newTerms.openHome();
        DialogFragment terms = newTerms.dialog("changeOfTermsFrag");

        terms.getView().findViewById(R.id.agree_button).performClick();

        // Agreeing stores acceptance for this user id in the user repository.
        assertTrue(app().getComponents().getUserRepo().isTosAccepted(newTerms.user.id));
        // The second open finds acceptance already stored, and once pending work settles no terms
        // fragment exists.
        newTerms.openHome();
        settle();
        assertNull(newTerms.home.getSupportFragmentManager().findFragmentByTag("changeOfTermsFrag"));
    }

    @Test
    public void theSunsetBannerAndPopupComeFromTheApplication() {
        // The banner and popup are placed in the application's LiveData before home opens; the
        // casts give access to setValue.
        BannerConfig banner = new BannerConfig();
        banner.visible = true;
        banner.text = "Veri closes on 1 March";
        ((MutableLiveData<BannerConfig>) app().bannerLive).setValue(banner);
        RegularPopupData popup = new RegularPopupData();
        popup.show = true;
        popup.title = "Goodbye";
        popup.buttonText = "Got it";
        ((MutableLiveData<RegularPopupData>) app().popupLive).setValue(popup);
        world.openHome();

        View bar = world.home.findViewById(R.id.sunset_plan_banner);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Veri closes on 1 March", ((TextView) bar.findViewById(R.id.description)).getText().toString());
        bar.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Closing the banner hides it and also records on the application's session state that it
        // is no longer visible.
        assertFalse(app().sessionState.getVisible());

        View popupView = world.dialog("regularSunsetDialog").getView();
        assertEquals("Goodbye", ((TextView) popupView.findViewById(R.id.title)).getText().toString());
        popupView.findViewById(R.id.cta).performClick();
        // The default passed is true, so only a false actually written by tapping the button makes
        // the check pass.
        assertFalse(app().getSharedPreferences("veri_regular_popup_file", 0).getBoolean("veri_regular_popup_is_show", true));
    }

    @Test
    public void anOptedOutEmailTurnsTrackingOff() {
        AppSettings settings = app().getComponents().getUserRepo();
        AccountData account = settings.getAccount();
        account.email = "private@mail.example";
        settings.saveAccount(account);
        // The server marks the saved email as opted out, and opening home should then record that
        // the do-not-sell request went out.
        world.user.server.optOut("private@mail.example");

        world.openHome();

        waitFor(settings::isDoNotSellSent);
    }
}
