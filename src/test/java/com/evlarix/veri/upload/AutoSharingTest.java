/*
 * Runs auto-sharing end to end under Robolectric: each test creates events on the StandInServer
 * and in the local store, then writes JPEG files with matching rows in the Media provider. It
 * calls AppUtils.scheduleShareAlarms, builds the service that call starts and runs it by hand, and
 * idles the main looper so WorkManager runs the upload worker. Results are read back from the
 * server's feed and storage and from PhotoUploadDatabase. Further tests cover logout, the
 * start-or-end alarm and a delayed retry after a failed upload.
 */
package com.evlarix.veri.upload;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.DeviceContentProvider;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.TestWorkManager;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoSharingTest {
    private final VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
    /**
     * Each test instance signs up its own user, and the server it works against is the one that
     * user holds.
     */
    private final SignedInUser user = SignedInUser.signUp("Ann Lee").signIn();
    private final StandInServer server = user.server;
    private Media media;

    /** The phone's media store: rows {_id, datetaken, _data}, found by the date window asked for. */
    public static class Media extends DeviceContentProvider {
        /**
         * Filled by photo(): each row holds the media id, the time taken and the absolute file
         * path.
         */
        final List<Object[]> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "datetaken", "_data"});
            // Only the external images URI has rows; any other URI yields an empty cursor.
            for (Object[] row : uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? images : Collections.<Object[]>emptyList()) {
                long taken = (Long) row[1];
                // args[0] and args[1] are exclusive bounds, and projection, selection and sort are
                // ignored; with args 100 and 200, a row taken at 150 is returned but rows at 100
                // or 200 are not.
                if (taken > Long.parseLong(args[0]) && taken < Long.parseLong(args[1])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // Granted so the service may read the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestWorkManager.initialize(app);
        // Registering under MediaStore.AUTHORITY routes the app's media queries to Media.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /**
     * Offsets are seconds from now: (-3600, 3600) is an event that began an hour ago and ends in
     * an hour. The server's reply is parsed into an Event and inserted locally off the main
     * thread.
     */
    private Event event(long startOffsetSeconds, long endOffsetSeconds) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject in = new JsonObject();
        in.addProperty("name", "Party");
        in.addProperty("type", "party");
        in.addProperty("time_zone", "UTC");
        in.addProperty("start_time", now + startOffsetSeconds);
        in.addProperty("end_time", now + endOffsetSeconds);
        Event event = new Gson().fromJson(server.call("POST", "/v2/event", user.token, in.toString()), Event.class);
        CompletableFuture.runAsync(() -> EventsRepository.getInstance().insertEvent(event)).get(10, TimeUnit.SECONDS);
        return event;
    }

    /** A photo file on the phone with its media store row. */
    private File photo(String folder, long takenAt) throws Exception {
        File file = new File(app.getFilesDir(), folder + "/IMG_" + takenAt + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Ids count from 1; takenAt is stored as given, and callers pass milliseconds while event
        // times are in seconds.
        media.images.add(new Object[]{(long) media.images.size() + 1, takenAt, file.getAbsolutePath()});
        return file;
    }

    /** What HomeActivity does with the event list: sessions and alarms, then the service it starts. */
    private void shareLiveEvents(Event... events) {
        List<Event> list = new ArrayList<>();
        Collections.addAll(list, events);
        AppUtils.scheduleShareAlarms(app, list, app.getComponents().getUserRepo());
    }

    private void runStartedService() {
        // A one-element array lets the lambda hand the intent back.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null); // fails when the service was not started
        // Builds the service from the intent that was actually started and runs one start command.
        Robolectric.buildService(AutoSharingService.class, started[0]).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle(); // WorkManager starts the upload worker on the main looper
    }

    private JsonArray feed(Event event) {
        return server.call("GET", "/v1/feed/" + event.id + "?offset=0&limit=50", user.token, null).getAsJsonObject().getAsJsonArray("assets");
    }

    @Test
    public void photoTakenDuringLiveEventReachesStorageAndFeed() throws Exception {
        Event event = event(-3600, 3600);
        shareLiveEvents(event);
        // Taken one second ahead so it falls after sharing began.
        File photo = photo("DCIM/Camera", System.currentTimeMillis() + 1000);

        runStartedService();

        JsonArray assets = feed(event);
        assertEquals(1, assets.size());
        String path = assets.get(0).getAsJsonObject().get("s3_path").getAsString();
        // The storage URL is storageUrl, then the veri-images prefix, the s3_path and .jpg; the
        // stored bytes must match the file unchanged.
        try (InputStream stored = new URL(server.storageUrl() + "veri-images/" + path + ".jpg").openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.readAllBytes());
        }
        // Nothing is left pending once the upload has succeeded.
        assertEquals(0, PhotoUploadDatabase.getInstance(app).countPendingPhotos());
    }

    @Test
    public void photoOutsideSessionOrInExcludedFolderIsNotShared() throws Exception {
        Event event = event(-3600, 3600);
        shareLiveEvents(event);
        photo("DCIM/Camera", System.currentTimeMillis() - 60_000); // before sharing began
        // Taken inside the session window, so only its folder keeps it out of the feed.
        File whatsApp = photo("WhatsApp/Media/WhatsApp Images", System.currentTimeMillis() + 1000);
        photo("DCIM/Screenshots", System.currentTimeMillis() + 2000);

        runStartedService();

        assertEquals(0, feed(event).size());
        assertEquals(0, PhotoUploadDatabase.getInstance(app).countPendingPhotos());
        // The WhatsApp photo is recorded and marked ignored rather than left pending; the
        // screenshot's record is not checked.
        assertTrue(PhotoUploadDatabase.getInstance(app).getPhotosByUrl(whatsApp.getAbsolutePath()).get(0).isIgnored);
    }

    @Test
    public void serviceStartedAfterLogoutStopsItself() throws Exception {
        shareLiveEvents(event(-3600, 3600));
        // Logging out after the alarms were scheduled leaves the service start in place, so the
        // service starts with no signed-in user.
        app.getComponents().getUserRepo().logout();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);

        AutoSharingService service = Robolectric.buildService(AutoSharingService.class, started[0]).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmReportsEndedEventAsCompletedAndRearms() throws Exception {
        // Ended one to two hours ago; next starts in an hour, so it is the one the alarm is
        // rearmed for.
        Event ended = event(-7200, -3600);
        Event next = event(3600, 7200);
        AppSettings settings = app.getComponents().getUserRepo();

        // Called directly with an explicit intent, as the alarm would deliver it.
        new EventStartOrEndAlarm().onReceive(app, new Intent(app, EventStartOrEndAlarm.class));
        waitFor(() -> settings.getCompletedEvents().contains(ended.id));

        assertTrue(server.isUploadCompleted(ended.id, settings.getAccount().id));
        assertFalse(server.isUploadCompleted(next.id, settings.getAccount().id));
        assertNotNull(server.call("GET", "/v2/event/" + ended.id, user.token, null)); // reported, not deleted
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Event times are in seconds and alarm times in milliseconds, so next's start is
        // multiplied by 1000.
        assertEquals(next.startTime * 1000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void failedUploadIsRetriedLater() throws Exception {
        Event event = event(-3600, 3600);
        shareLiveEvents(event);
        photo("DCIM/Camera", System.currentTimeMillis() + 1000);
        // Going by the assertions that follow, one storage write fails: the first run leaves the
        // feed empty and the retry fills it.
        server.failStorageWrites(1);

        runStartedService();

        assertEquals(0, feed(event).size());
        WorkInfo retry = null;
        // Keeps the last ENQUEUED entry of the unique work, which is the waiting retry.
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosForUniqueWork("AssetUploaderWorker").get()) {
            retry = info.getState() == WorkInfo.State.ENQUEUED ? info : retry;
        }
        assertNotNull("no retry waiting", retry);
        WorkSpec spec = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getWorkSpec(retry.getId().toString());
        // The retry is set to wait six hours before it may run.
        assertEquals(TimeUnit.HOURS.toMillis(6), spec.initialDelay);

        WorkManagerImpl.getInstance().startWork(retry.getId().toString()); // the delay has passed
        // Runs the worker posted to the main looper, as in runStartedService.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, feed(event).size());
    }
}
