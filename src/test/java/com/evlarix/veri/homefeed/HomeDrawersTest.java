/*
 * Robolectric tests of the home screen's search, notifications and settings drawers, and of the
 * legal and credits pages. HomeWorld is built with true, so the terms dialog does not get in the
 * way, and openSettings and openSearch open home before returning the drawer views. Each test
 * types, taps or scrolls, then checks list counts, view visibility, toasts, the next started
 * intent, or the server's state through world.user.server or a direct HTTP request.
 * guestsJoinBigBash produces notifications by having new users accept an event the signed-in user
 * hosts.
 */
package com.evlarix.veri.homefeed;

import static com.evlarix.veri.SignedInUser.settle;
import static com.evlarix.veri.SignedInUser.waitFor;
import static com.evlarix.veri.homefeed.HomeWorld.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.HowItWorksActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.homefeed.framework.CreditsActivity;
import com.evlarix.veri.homefeed.framework.LegalActivity;
import com.evlarix.veri.homefeed.framework.NotificationsFragment;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeDrawersTest {
    /**
     * Seconds in a day, 24 × 3600, used for event start and end offsets.
     */
    private static final long DAY = 24 * 3600;

    private final VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
    /**
     * With true the terms dialog stays away, unlike the false flag HomeActivityTest uses to bring
     * it up.
     */
    private final HomeWorld world = new HomeWorld(app, true);

    private View openSettings() {
        world.openHome();
        // The button opens the drawer; the fragment's root view is then found on the home
        // activity.
        world.home.findViewById(R.id.settings_button).performClick();
        return world.home.findViewById(R.id.settings_fragment);
    }

    private EditText openSearch() {
        world.openHome();
        world.home.findViewById(R.id.search_button).performClick();
        return world.home.findViewById(R.id.search_text);
    }

    /**
     * The latest toast's text, or null before any toast has been shown, which is why some tests
     * wait for it to turn non-null.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void searchingAnEventCodeFindsTheEventAndOpensIt() {
        // The code is "Lake" plus the user's phone number from index 9 on, so it changes with each
        // signed-up user.
        String code = "Lake" + world.user.phone.substring(9);
        // Another user hosts the event, so the searcher only becomes a guest by opening the search
        // result.
        long id = world.event(SignedInUser.signUp("Hal Host").token, "Lake Trip", code, DAY, 2 * DAY);
        EditText search = openSearch();

        search.setText(code);
        // Sending IME_ACTION_SEARCH through onEditorAction stands for the keyboard's search key,
        // which starts the request.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = world.home.findViewById(R.id.search_results_list_view);
        waitFor(() -> results.getAdapter().getCount() == 1);
        row(results, "Lake Trip").performClick();

        Intent feed = world.nextScreen();
        assertEquals(PhotosFeedActivity.class.getName(), feed.getComponent().getClassName());
        // Opening the result accepted the event on the server for this user.
        assertEquals(1, world.accepted(id));
    }

    @Test
    public void closingTheSearchBeforeTheAnswerLeavesTheListEmpty() {
        String code = "Lake" + world.user.phone.substring(9);
        world.event(SignedInUser.signUp("Hal Host").token, "Lake Trip", code, DAY, 2 * DAY);
        EditText search = openSearch();
        View drawer = world.home.findViewById(R.id.search_fragment);

        search.setText(code);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the answer reaches the main thread later
        world.home.onDrawerClosed(drawer); // closing the drawer clears the search
        // The hidden progress bar shows that the late answer has arrived and been handled.
        waitFor(() -> drawer.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        // Even with the answer in, the list stays empty and the tip shows, because the drawer was
        // closed before the answer came.
        assertEquals(0, ((ListView) drawer.findViewById(R.id.search_results_list_view)).getAdapter().getCount());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.tip_text).getVisibility());
    }

    @Test
    public void aBlankSearchSendsNothing() {
        EditText search = openSearch();

        // Input made only of spaces counts as blank, so no request starts: no spinner, no "no
        // results" text, and the tip stays.
        search.setText("   ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // settle lets pending work run, so anything a search had started would show before the
        // checks.
        settle();

        View drawer = world.home.findViewById(R.id.search_fragment);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.tip_text).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.no_results_text).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void notificationsShowTheBadgePageThroughAndClearTheCount() {
        // Seventeen guests join, giving seventeen notifications and a badge of "17".
        guestsJoinBigBash(17);
        world.openHome();
        TextView badge = world.home.findViewById(R.id.notifications_badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("17", badge.getText().toString());

        world.home.findViewById(R.id.notifications_button).performClick();
        waitFor(() -> world.home.findViewById(R.id.notification_list_view) != null);
        ListView notes = world.home.findViewById(R.id.notification_list_view);
        // The first page holds 16 notifications; selecting index 15, the last of that page, loads
        // the next page, which brings the count to 17.
        waitFor(() -> notes.getAdapter().getCount() == 16);
        notes.setSelection(15); // scrolled to the end of the first page
        waitFor(() -> notes.getAdapter().getCount() == 17);

        assertEquals(17, notes.getAdapter().getCount());
        // The last row is the first guest to join, so the list runs from newest to oldest.
        assertEquals("Guest 0 joined Big Bash", ((TextView) notes.getAdapter().getView(16, null, notes)
                .findViewById(R.id.text_1)).getText().toString());
        assertEquals(View.GONE, badge.getVisibility());
        // Opening the panel also resets the server's unread count to 0.
        assertEquals(0, world.user.server.call("GET", "/v1/notifications/count", world.user.token, null)
                .getAsJsonObject().get("count").getAsInt());
    }

    @Test
    public void scrollingTheNotificationsWhileTheyRefreshKeepsThePanelUp() {
        guestsJoinBigBash(6);
        world.openHome();
        world.home.findViewById(R.id.notifications_button).performClick();
        waitFor(() -> world.home.findViewById(R.id.notification_list_view) != null);
        ListView notes = world.home.findViewById(R.id.notification_list_view);
        waitFor(() -> notes.getAdapter().getCount() == 6);

        ((NotificationsFragment) world.home.getSupportFragmentManager().findFragmentByTag("key_notifications_fragment")).onRefresh(); // pulled down
        int[] at = new int[2];
        notes.getLocationInWindow(at);
        // The touch point is the list's horizontal centre, 10 pixels above its bottom edge, in
        // window coordinates.
        float x = at[0] + notes.getWidth() / 2f, y = at[1] + notes.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        // Down, a move 300 pixels up and up together form one upward drag, sent while the refresh
        // answer is still pending.
        world.home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)); // scrolled on before the answer
        world.home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 300, 0));
        world.home.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 300, 0));

        // After the refresh and the drag the list still shows all six notifications.
        waitFor(() -> notes.getAdapter().getCount() == 6);
    }

    @Test
    public void savingTheProfileSendsNameEmailAndBothSwitches() {
        View settings = openSettings();

        ((EditText) settings.findViewById(R.id.fullname_edit_view)).setText("Gil Newname");
        ((EditText) settings.findViewById(R.id.email_edit_view)).setText("gil@mail.example");
        settings.findViewById(R.id.wifi_switch).performClick(); // on; notifications stay off
        settings.findViewById(R.id.save_button).performClick();

        waitFor(() -> "Settings Saved!".equals(toast()));
        // The profile as the server now stores it, read through the user's session.
        JsonObject user = world.profileOnServer();
        assertEquals("Gil Newname", user.get("name").getAsString());
        assertEquals("gil@mail.example", user.get("email").getAsString());
        assertTrue(user.get("wifi_only").getAsBoolean());
        assertFalse(user.get("notify_on_upload").getAsBoolean());
    }

    @Test
    public void aPickedAndCroppedAvatarIsUploadedOnSave() throws Exception {
        // The avatar flow runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View settings = openSettings();
        ShadowActivity screen = shadowOf(world.home);

        settings.findViewById(R.id.profile_image_parent_layout).performClick();
        // Each picker result must arrive in order: the crop screen is only started once the picked
        // image comes back as the result's data Uri.
        Intent picker = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("picked.jpg"))));
        Intent crop = screen.getNextStartedActivityForResult().intent; // the crop screen writes its output file
        // The crop result names its output file through EXTRA_OUTPUT, and that file is the one
        // uploaded on save.
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(jpeg("cropped"))));
        ((EditText) settings.findViewById(R.id.email_edit_view)).setText("gil@mail.example"); // saving needs an e-mail
        settings.findViewById(R.id.save_button).performClick();

        // The avatar is expected at the server's storage URL under a path built from the user id;
        // polling for HTTP 200 waits until the upload lands.
        String avatar = world.user.server.storageUrl() + "veri-avatars/avatar/" + world.user.id + ".jpg";
        waitFor(() -> status(avatar) == 200);
    }

    private File jpeg(String name) throws Exception {
        // Writes a 40×40 JPEG at quality 90 into the cache directory and returns the file, to
        // stand in for a picked or cropped image.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int status(String url) {
        // try-with-resources closes the response; a failed request returns -1 instead of throwing,
        // so the caller's waitFor simply keeps polling.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void anUnconfirmedUserCanHaveTheTextSentAgain() {
        AppSettings settings = app.getComponents().getUserRepo();
        AccountData account = settings.getAccount();
        // Marking the stored account unverified makes settings show the send-again row and a badge
        // on the settings button.
        account.verified = false;
        settings.saveAccount(account);
        // The last code sent to this phone; a different code after the tap proves a new text went
        // out.
        String before = world.user.server.lastSmsCode(world.user.phone);
        View drawer = openSettings();
        View sendAgain = drawer.findViewById(R.id.send_sms_layout);
        assertEquals(View.VISIBLE, sendAgain.getVisibility());
        assertEquals(View.VISIBLE, world.home.findViewById(R.id.settings_notification_badge).getVisibility());

        sendAgain.performClick();

        waitFor(() -> toast() != null);
        assertEquals("We just sent you a text to confirm your account!", toast());
        assertFalse(before.equals(world.user.server.lastSmsCode(world.user.phone)));
    }

    @Test
    public void logoutEndsTheSessionAndGoesBackToTheStart() {
        openSettings().findViewById(R.id.logout_layout).performClick();

        Intent start = world.nextScreen();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(world.home.isFinishing());
        // Logging out removes the stored account, and the server check that follows passes only if
        // reading the profile with the old session throws IllegalStateException.
        assertNull(app.getComponents().getUserRepo().getAccount());
        try {
            world.profileOnServer();
            fail("the server still accepts the old session");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void deleteAccountTextsTheDeleteLink() {
        String before = world.user.server.lastSmsCode(world.user.phone);
        // Deleting takes three steps: the settings row, the positive answer in the alert, then the
        // button in the delete_dialog fragment.
        openSettings().findViewById(R.id.delete_account_text_view).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment dialog = world.dialog("delete_dialog");

        dialog.getView().findViewById(R.id.delete_acct_button).performClick();

        waitFor(() -> toast() != null);
        assertEquals("A link to delete your account has been texted to you!", toast());
        assertFalse(before.equals(world.user.server.lastSmsCode(world.user.phone)));
    }

    @Test
    public void settingsRowsOpenTheirPages() {
        View settings = openSettings();
        // Each row must start its own screen; open clicks the row and returns the intent that
        // click started.
        assertEquals(HowItWorksActivity.class.getName(), open(settings, R.id.learn_layout).getComponent().getClassName());
        assertEquals(LegalActivity.class.getName(), open(settings, R.id.legal).getComponent().getClassName());
        assertEquals(app.getString(R.string.faq_url), open(settings, R.id.faq_layout).getDataString());
        assertEquals("https://feedback.example/to/FORM_ID", open(settings, R.id.send_feedback_layout).getDataString());
        // The rate row's address must name the app's package.
        assertTrue(open(settings, R.id.rateapp_layout).getDataString().contains("com.evlarix.veri"));
        // The support email's text must carry the user's id.
        assertTrue(open(settings, R.id.contact_support_layout).getStringExtra(Intent.EXTRA_TEXT)
                .contains("User ID: " + world.user.id));
    }

    private Intent open(View settings, int row) {
        settings.findViewById(row).performClick();
        // nextScreen takes the next started intent, so each call matches the row just clicked.
        return world.nextScreen();
    }

    @Test
    public void legalRowsOpenTheirPagesAndCredits() {
        // setup takes the activity through create, start and resume, so the legal page can be
        // tested without opening home.
        Activity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();

        legal.findViewById(R.id.tv_sell_info).performClick();
        assertEquals(app.getString(R.string.sell_info_url), shadowOf(legal).getNextStartedActivity().getDataString());
        legal.findViewById(R.id.tv_credits).performClick();
        assertEquals(CreditsActivity.class.getName(), shadowOf(legal).getNextStartedActivity().getComponent().getClassName());

        Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        credits.findViewById(R.id.credits_license).performClick();
        assertEquals(app.getString(R.string.license_url), shadowOf(credits).getNextStartedActivity().getDataString());
    }

    private void guestsJoinBigBash(int guests) {
        long id = world.event(world.user.token, "Big Bash", "", DAY, 2 * DAY);
        // Each pass signs up a new user who accepts the event with accepted set to 1; each join
        // gives the host one notification, as the badge count in
        // notificationsShowTheBadgePageThroughAndClearTheCount shows.
        for (int i = 0; i < guests; i++) {
            String guest = SignedInUser.signUp("Guest " + i).token;
            world.user.server.call("PUT", "/v1/event/accept", guest, "{\"event_id\":" + id + ",\"accepted\":1}");
        }
    }
}
