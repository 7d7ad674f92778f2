/*
 * Robolectric tests for the event photos feed, run as a freshly signed-up user against that user's
 * server. Helpers create events timed relative to now, add guests, and upload photos directly to
 * storage under keys that carry the uploader and event ids, so the server adds them to the event's
 * feed; open then starts the feed with the event as JSON. Tests poll the feed's adapter and fields
 * such as loading and reachedEnd until the expected state appears. Download tests use DeviceMedia
 * as the device's media store and start DownloaderService by hand; upload tests need
 * TestWorkManager initialised first.
 */
package com.evlarix.veri.photosfeed;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.DownloaderService;
import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.TestWorkManager;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.stubs.StandInServer;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PhotosFeedActivityTest {
    private final VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run for each test instance, so every test has a new user, and the server
     * field is that user's server.
     */
    private final SignedInUser me = SignedInUser.signUp("Ann Lee").signIn();
    private final StandInServer server = me.server;

    @Before
    public void setUp() {
        // Runs before each test builds an activity, so the screens start with terms accepted and
        // storage permissions granted.
        app.getComponents().getUserRepo().setTosAccepted(true, me.id);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Offsets are seconds from now: (-3600, 3600) is an event running now, (-7200, -3600) ended an
     * hour ago, and (86400, 3 * 86400) starts in a day.
     */
    private JsonObject event(long startOffset, long endOffset) {
        long now = System.currentTimeMillis() / 1000;
        return server.call("POST", "/v2/event", me.token, "{\"name\":\"Beach Party\",\"type\":\"party\",\"time_zone\":\"UTC\","
                + "\"start_time\":" + (now + startOffset) + ",\"end_time\":" + (now + endOffset) + "}").getAsJsonObject();
    }

    /** A guest signs up and joins the event. */
    private SignedInUser guest(String name, long eventId) {
        SignedInUser guest = SignedInUser.signUp(name);
        server.call("PUT", "/v1/event/accept", guest.token, "{\"event_id\":" + eventId + ",\"accepted\":1}");
        return guest;
    }

    /** Uploads photos to storage the way the upload worker names them; the server adds them to the event. */
    private void photos(SignedInUser user, long eventId, int count, byte[] data) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each photo gets a random UUID, so repeated calls for the same user and event produce
            // distinct keys.
            String key = "v4/image/" + user.id + "/m/" + UUID.randomUUID() + "_" + eventId + "_" + (1000 + i) + "_400_300_0_0";
            HttpURLConnection put = (HttpURLConnection) new URL(server.storageUrl() + "veri-uploads/" + key).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write(data);
            // Fails the test at once if storage refuses the upload, rather than later as a short
            // feed.
            assertEquals(200, put.getResponseCode());
        }
    }

    private PhotosFeedActivity open(JsonObject event) {
        Intent intent = new Intent(app, PhotosFeedActivity.class).putExtra("event_json", event.toString());
        return Robolectric.buildActivity(PhotosFeedActivity.class, intent).setup().get();
    }

    private static int tiles(PhotosFeedActivity feed) {
        // The adapter holds one header row ahead of the tiles, so an empty feed has a count of 1
        // and 0 tiles.
        return feed.recyclerView.getAdapter().getItemCount() - 1; // minus the header
    }

    @Test
    public void feedShowsTheServersAssets() throws Exception {
        JsonObject event = event(-3600, 3600);
        photos(me, event.get("id").getAsLong(), 3, "x".getBytes());

        PhotosFeedActivity feed = open(event);

        waitFor(() -> tiles(feed) == 3);
        assertEquals(3, feed.assets.size());
        assertEquals("Beach Party", feed.titleView.getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        JsonObject event = event(-3600, 3600);
        photos(me, event.get("id").getAsLong(), 30, "x".getBytes());
        PhotosFeedActivity feed = open(event);
        // With 30 photos the first page shows 24 tiles, and reachedEnd stays false because that
        // page was full.
        waitFor(() -> tiles(feed) == 24);
        assertFalse(feed.reachedEnd);

        // Position 24 is the last tile, since the header takes position 0, so scrolling there asks
        // for the next page.
        feed.recyclerView.scrollToPosition(24);

        waitFor(() -> tiles(feed) == 30);
        assertTrue(feed.reachedEnd); // a page of 6 < 24 ends the paging
        assertFalse(feed.loading);
    }

    @Test
    public void pushRefreshesTheFeedNearTheTop() throws Exception {
        JsonObject event = event(-3600, 3600);
        long eventId = event.get("id").getAsLong();
        photos(me, eventId, 1, "x".getBytes());
        PhotosFeedActivity feed = open(event);
        waitFor(() -> tiles(feed) == 1);

        photos(me, eventId, 1, "y".getBytes());
        // The broadcast stands for an incoming push; the feed reloads and the new photo makes 2
        // tiles.
        app.sendBroadcast(new Intent("push_received"));
        waitFor(() -> tiles(feed) == 2);

        // a second push within five seconds of the last refresh is ignored
        photos(me, eventId, 1, "z".getBytes());
        app.sendBroadcast(new Intent("push_received"));
        shadowOf(Looper.getMainLooper()).idle();
        // The ignored push does not even start a load, and after a short sleep and another idle
        // the count is still 2.
        assertFalse(feed.loading);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tiles(feed));
    }

    @Test
    public void refreshWithAnUnchangedEtagKeepsTheList() throws Exception {
        JsonObject event = event(-3600, 3600);
        photos(me, event.get("id").getAsLong(), 2, "x".getBytes());
        PhotosFeedActivity feed = open(event);
        waitFor(() -> tiles(feed) == 2);
        // The reference is kept to compare identity, not equality, after the refresh.
        Object first = feed.assets.get(0);

        feed.onRefresh();

        waitFor(() -> !feed.loading);
        assertSame(first, feed.assets.get(0)); // same Etag: the loaded assets stay as they are
        assertFalse(feed.swipeLayout.isRefreshing());
    }

    @Test
    public void failedRefreshStopsLoadingSoTheNextOneRuns() throws Exception {
        JsonObject event = event(-3600, 3600);
        PhotosFeedActivity feed = open(event);
        waitFor(() -> feed.recyclerView.getAdapter().getItemCount() == 1 && !feed.loading);
        // Deleting the event makes the next refresh fail on the server.
        server.call("DELETE", "/v1/event/" + event.get("id").getAsLong(), me.token, null);

        feed.onRefresh();
        // onRefresh sets loading before any response arrives.
        assertTrue(feed.loading);

        waitFor(() -> !feed.loading);
        // A failed refresh clears both loading and the swipe spinner, so a later refresh is not
        // blocked.
        assertFalse(feed.swipeLayout.isRefreshing());
    }

    @Test
    public void filterByAGuestShowsOnlyTheirAssets() throws Exception {
        JsonObject event = event(-3600, 3600);
        long eventId = event.get("id").getAsLong();
        photos(me, eventId, 2, "x".getBytes());
        photos(guest("Bob Stone", eventId), eventId, 1, "y".getBytes());
        PhotosFeedActivity feed = open(event);
        waitFor(() -> tiles(feed) == 3);

        feed.findViewById(R.id.nav_bar_sort_layout).performClick();
        // The sort button opens the filter fragment, which lists each guest who posted.
        FilterFragment filter = feed.filterFragment;
        waitFor(() -> filter.guestList.getAdapter().getItemCount() == 2);
        waitFor(() -> filter.guestList.findViewHolderForAdapterPosition(1) != null);
        // The guest list puts the current user first, so position 1 is the other guest.
        filter.guestList.findViewHolderForAdapterPosition(1).itemView.performClick(); // Bob, after me
        filter.filterButton.performClick();

        waitFor(() -> tiles(feed) == 1);
        assertEquals("Bob Stone", feed.assets.get(0).userName);
        // The filter bar shows while a guest filter is active.
        assertEquals(View.VISIBLE, feed.filterBar.getVisibility());
    }

    @Test
    public void manualUploadReachesStorageAndTheFeed() throws Exception {
        // Upload work runs through the test work manager, which has to be initialised before the
        // picker schedules it.
        TestWorkManager.initialize(app);
        JsonObject event = event(-3600, 3600);
        long eventId = event.get("id").getAsLong();
        File photo = new File(app.getCacheDir(), "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker reads the device's photos from DeviceMedia, which here holds just this file.
        DeviceMedia.install(app.getCacheDir(), photo);
        Intent intent = new Intent(app, ImagePickerActivity.class)
                .putExtra("key_event_id", eventId).putExtra("key_event_name", "Beach Party")
                .putExtra("key_select_all", true).putExtra("key_source", "event view");
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        waitFor(() -> picker.doneButtonLayout.getVisibility() == View.VISIBLE);
        // key_select_all selects every device photo, so the button counts the single file.
        assertEquals("Upload 1 Photo", picker.doneButton.getText().toString());

        picker.doneButton.performClick();

        // Polls the server's feed, because the upload completes in the background after the click.
        waitFor(() -> server.call("GET", "/v1/feed/" + eventId, me.token, null)
                .getAsJsonObject().getAsJsonArray("assets").size() == 1);
        PhotosFeedActivity feed = open(event);
        waitFor(() -> tiles(feed) == 1);
        assertEquals(me.id, feed.assets.get(0).userId);
    }

    /** An ended event, on wifi, with one photo of mine and two of Bob's; returns its feed once the three show. */
    private PhotosFeedActivity feedWithBobsTwoPhotos() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The active network is wifi and connected before the feed opens.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Installing with no photos resets the saved files, so download counts start from zero and
        // files go to the cache dir.
        DeviceMedia.install(app.getCacheDir());
        JsonObject event = event(-7200, -3600);
        long eventId = event.get("id").getAsLong();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        photos(me, eventId, 1, "mine".getBytes());
        // The guest's photos are real JPEG bytes, while the current user's photo is just a few
        // plain bytes.
        photos(guest("Bob Stone", eventId), eventId, 2, jpeg.toByteArray());
        PhotosFeedActivity feed = open(event);
        waitFor(() -> tiles(feed) == 3);
        return feed;
    }

    /** Taps Download all and runs the service it starts. */
    private void downloadAll(PhotosFeedActivity feed) {
        feed.findViewById(R.id.nav_bar_more_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        feed.getSupportFragmentManager().findFragmentByTag("more_action_sheet").getView()
                .findViewById(R.id.menu_download_tv).performClick();

        Intent[] started = new Intent[1];
        // Skips any other started service until the downloader's intent appears; the one-element
        // array holds the match because the lambda cannot assign a local variable.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(DownloaderService.class.getName()));
        // Robolectric does not run a started service by itself, so the test creates it and
        // delivers the start command.
        Robolectric.buildService(DownloaderService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void downloadAllSavesTheOtherGuestsFiles() throws Exception {
        PhotosFeedActivity feed = feedWithBobsTwoPhotos();

        downloadAll(feed);
        waitFor(() -> "Download Complete!".equals(ShadowToast.getTextOfLatestToast()));
        // Only the other guest's two files are saved, and the second one has content.
        assertEquals(2, DeviceMedia.saved.size());
        assertTrue(DeviceMedia.saved.get(1).length() > 0);
        // The database records one completed download per saved file, 2 here.
        assertEquals(2, PhotoUploadDatabase.getInstance(app).countCompletedEvents(feed.event.id));
    }

    @Test
    public void aFileThatFailsBothTriesIsNotReportedAsDownloaded() throws Exception {
        PhotosFeedActivity feed = feedWithBobsTwoPhotos();
        // Picks whichever of the first two assets belongs to the other guest.
        Asset bobs = feed.assets.get(0).userId != me.id ? feed.assets.get(0) : feed.assets.get(1);
        // The object is removed from storage under its media file name, so every try to fetch it
        // fails.
        server.loseObject("veri-images/" + AppUtils.getMediaFileName(bobs));

        downloadAll(feed);
        waitFor(() -> "1 of 2 downloads failed".equals(ShadowToast.getTextOfLatestToast()));
        // Only the remaining file is saved, and only it is counted as completed.
        assertEquals(1, DeviceMedia.saved.size());
        assertEquals(1, PhotoUploadDatabase.getInstance(app).countCompletedEvents(feed.event.id));
    }

    @Test
    public void upcomingTipShowsTheSharingWindowInTheEventsZone() {
        TimeZone deviceZone = TimeZone.getDefault();
        // The device zone differs from the event's UTC zone, so the tip only matches if it is
        // formatted in the event's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // the event is in UTC
        try {
            JsonObject event = event(86400, 3 * 86400);
            // The server's times are in seconds, and the database and date format take
            // milliseconds.
            long start = event.get("start_time").getAsLong() * 1000, end = event.get("end_time").getAsLong() * 1000;
            PhotoUploadDatabase.getInstance(app).startSharing(event.get("id").getAsLong(), start, end);
            PhotosFeedActivity feed = open(event);
            // An empty feed has only the header row, where the tip is shown.
            waitFor(() -> feed.recyclerView.getAdapter().getItemCount() == 1 && !feed.loading);

            SimpleDateFormat utc = new SimpleDateFormat("h:mm a MMMM d");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String tip = ((TextView) feed.findViewById(R.id.tip_content_tv)).getText().toString();
            // The tip is passed as the assertion message, so a failure shows the actual text.
            assertTrue(tip, tip.contains(" between " + utc.format(start) + " and " + utc.format(end) + " will "));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void recreatingAfterAnAnsweredWifiPromptKeepsTheFeed() throws Exception {
        TestWorkManager.initialize(app);
        JsonObject event = event(-3600, 3600);
        Intent intent = new Intent(app, PhotosFeedActivity.class).putExtra("event_json", event.toString());
        ActivityController<PhotosFeedActivity> controller = Robolectric.buildActivity(PhotosFeedActivity.class, intent).setup();
        controller.get().findViewById(R.id.wifi_only_bar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // starts the uploader
        shadowOf(Looper.getMainLooper()).idle();

        // The recreated screen must still show the event title after the prompt's action has
        // already been handled.
        controller.recreate(); // e.g. a rotation: the new screen observes the already-handled action

        assertEquals("Beach Party", controller.get().titleView.getText().toString());
    }
}
