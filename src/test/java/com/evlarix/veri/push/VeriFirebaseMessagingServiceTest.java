package com.evlarix.veri.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.evlarix.veri.HowItWorksActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.misc.SingleAssetViewActivity;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.stubs.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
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
    private static StandInServer server;
    private VeriApplication app;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
    }

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
    }

    /** Signs a user up on the stand-in server and stores the account, as onboarding leaves it. */
    private String signIn(String phone) {
        String accessToken = server.signUp("Ann Lee", phone);
        UserProfile profile = new Gson().fromJson(server.call("POST", "/v2/session/validate_token", null,
                "{\"token\":\"" + accessToken + "\"}"), UserProfile.class);
        app.getComponents().getUserRepo().setAccountFromLogin(profile, accessToken, false);
        return accessToken;
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newTokenReachesTheServerOnce() throws Exception {
        String accessToken = signIn("00447700900201");
        VeriFirebaseMessagingService service = Robolectric.setupService(VeriFirebaseMessagingService.class);
        SharedPreferences prefs = app.getSharedPreferences("veri_account_file", Context.MODE_PRIVATE);

        service.onNewToken("push-1");
        for (int i = 0; i < 100 && !"push-1".equals(prefs.getString("push_token", "")); i++) {
            settle(1);
        }
        assertEquals("push-1", server.pushRegistrationOf(accessToken).get("token").getAsString());
        assertEquals("android", server.pushRegistrationOf(accessToken).get("platform").getAsString());

        // the server's copy is replaced behind the app's back: a repeat of the same token must not reach it
        server.call("PUT", "/v1/push_registration", accessToken, "{\"token\":\"marker\"}");
        service.onNewToken("push-1");
        settle(20);
        assertEquals("marker", server.pushRegistrationOf(accessToken).get("token").getAsString());
    }

    @Test
    public void messageAboutAnAssetPostsANotificationThatOpensIt() throws Exception {
        signIn("00447700900202");
        VeriFirebaseMessagingService service = Robolectric.setupService(VeriFirebaseMessagingService.class);
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("data", "{\"type\": 2, \"asset_id\": 55, \"event_id\": 9, "
                        + "\"alert\": \"Bo liked your photo\", \"s3_path\": \"abc\"}")
                .build();

        Robolectric.buildActivity(HowItWorksActivity.class).setup().pause().stop(); // the user leaves the app
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 200 && notification == null; i++) { // the thumbnail is fetched first
            settle(1);
            notification = shadowOf(manager).getNotification(2);
        }

        assertNotNull(notification);
        assertEquals("Bo liked your photo", shadowOf(notification).getContentText().toString());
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
        String accessToken = signIn("00447700900203");
        Robolectric.buildActivity(HomeActivity.class).setup();
        settle(40); // home's own load
        long now = System.currentTimeMillis() / 1000;
        long eventId = server.call("POST", "/v2/event", accessToken, "{\"name\": \"Picnic\", \"type\": \"party\", "
                + "\"time_zone\": \"UTC\", \"start_time\": " + (now + 86400) + ", \"end_time\": " + (now + 90000) + "}")
                .getAsJsonObject().get("id").getAsLong(); // made elsewhere while home is open

        Robolectric.setupService(VeriFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com")
                        .addData("data", "{\"type\": 3, \"event_id\": " + eventId + ", \"alert\": \"New event\"}").build());
        Event stored = null;
        for (int i = 0; i < 100 && stored == null; i++) {
            settle(1);
            stored = CompletableFuture.supplyAsync(() -> app.getComponents().getEventStore().getEvent(eventId)).get(10, TimeUnit.SECONDS);
        }

        assertNotNull(stored);
        assertEquals("Picnic", stored.name);
    }
}
