/*
 * Drives the push service's callbacks directly under Robolectric and checks what reaches the
 * outside: the push registration held by the StandInServer, the notification and broadcast a data
 * message produces, and the event store after a message about a new event. Each test first signs a
 * fresh user up and in, and server lookups are keyed by that user's access token. Several effects
 * land only after the callback returns, so the tests poll with waitFor or wait with settle before
 * asserting.
 */
package com.evlarix.veri.push;

import static com.evlarix.veri.SignedInUser.settle;
import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.evlarix.veri.HowItWorksActivity;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.misc.SingleAssetViewActivity;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VeriFirebaseMessagingServiceTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server from
     * this initializer.
     */
    private final StandInServer server = StandInServer.start();
    private VeriApplication app;

    @Before
    public void setUp() {
        // The Robolectric application, cast so its components, preferences and system services can
        // be reached.
        app = (VeriApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void newTokenReachesTheServerOnce() throws Exception {
        String accessToken = SignedInUser.signUp("Ann Lee").signIn().token;
        VeriFirebaseMessagingService service = Robolectric.setupService(VeriFirebaseMessagingService.class);
        SharedPreferences prefs = app.getSharedPreferences("veri_account_file", Context.MODE_PRIVATE);

        service.onNewToken("push-1");
        // Polled because the stored token may appear only after onNewToken returns; once it holds
        // push-1, the registration is checked on the server.
        waitFor(() -> "push-1".equals(prefs.getString("push_token", "")));
        assertEquals("push-1", server.pushRegistrationOf(accessToken).get("token").getAsString());
        assertEquals("android", server.pushRegistrationOf(accessToken).get("platform").getAsString());

        // the server's copy is replaced behind the app's back: a repeat of the same token must not reach it
        server.call("PUT", "/v1/push_registration", accessToken, "{\"token\":\"marker\"}");
        service.onNewToken("push-1");
        // Gives any request from the repeated token time to land; had it been sent, the server
        // would read push-1 again instead of marker.
        settle();
        assertEquals("marker", server.pushRegistrationOf(accessToken).get("token").getAsString());
    }

    @Test
    public void messageAboutAnAssetPostsANotificationThatOpensIt() throws Exception {
        SignedInUser.signUp("Ann Lee").signIn();
        VeriFirebaseMessagingService service = Robolectric.setupService(VeriFirebaseMessagingService.class);
        // The payload is a single data entry holding a JSON string; asset_id 55 and event_id 9 are
        // the values the opening intent must carry as long extras.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("data", "{\"type\": 2, \"asset_id\": 55, \"event_id\": 9, "
                        + "\"alert\": \"Bo liked your photo\", \"s3_path\": \"abc\"}")
                .build();

        Robolectric.buildActivity(HowItWorksActivity.class).setup().pause().stop(); // the user leaves the app
        // Advances the main looper by a second so work posted by the activity's pause and stop
        // runs before the message is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(2) != null); // the thumbnail is fetched first

        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("Bo liked your photo", shadowOf(notification).getContentText().toString());
        // The intent saved inside the notification's PendingIntent, that is, what a tap would
        // start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SingleAssetViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(55, opens.getLongExtra("key_asset_id", 0));
        assertEquals(9, opens.getLongExtra("key_event_id", 0));
        assertTrue(opens.getBooleanExtra("from_notification", false));
        // open screens are told to refresh
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "push_received".equals(i.getAction()) && i.getBooleanExtra("refresh", false)));
    }

    @Test
    public void pushBroadcastRefreshesAnOpenHomeScreen() throws Exception {
        String accessToken = SignedInUser.signUp("Ann Lee").signIn().token;
        Robolectric.buildActivity(HomeActivity.class).setup();
        settle(); // home's own load
        // Epoch seconds; the event starts a day ahead (now + 86400) and ends an hour after that
        // (now + 90000).
        long now = System.currentTimeMillis() / 1000;
        long eventId = server.call("POST", "/v2/event", accessToken, "{\"name\": \"Picnic\", \"type\": \"party\", "
                + "\"time_zone\": \"UTC\", \"start_time\": " + (now + 86400) + ", \"end_time\": " + (now + 90000) + "}")
                .getAsJsonObject().get("id").getAsLong(); // made elsewhere while home is open

        Robolectric.setupService(VeriFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com")
                        .addData("data", "{\"type\": 3, \"event_id\": " + eventId + ", \"alert\": \"New event\"}").build());
        // Passes only once the message has led the app to store the server's event locally.
        waitFor(() -> storedEvent(eventId) != null);

        assertEquals("Picnic", storedEvent(eventId).name);
    }

    private Event storedEvent(long id) {
        try { // Room refuses the main thread
            // The lookup is bounded to ten seconds, and waitFor treats a null result as not yet
            // stored.
            return CompletableFuture.supplyAsync(() -> app.getComponents().getEventStore().getEvent(id)).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Checked failures from get are rethrown unchecked, so this helper can be called
            // inside the waitFor lambda.
            throw new IllegalStateException(e);
        }
    }
}
