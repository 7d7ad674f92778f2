package com.evlarix.veri.assetviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.misc.SingleAssetViewActivity;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A host and a guest of one live event on the stand-in server, each with one photo in it; the app
 * is signed in as one of them and holds the event, as the viewer's tests need it.
 */
final class ViewerWorld {
    final StandInServer server = StandInServer.start();
    final String hostToken, guestToken;
    final long hostId, guestId, eventId, hostPhoto, guestPhoto;
    String token;
    Event event;

    ViewerWorld() {
        // granted at install on a device (normal permission); Robolectric grants none by itself
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        String n = String.valueOf(System.nanoTime()).substring(0, 8);
        hostToken = server.signUp("Hal Host", "0044" + n + "1");
        guestToken = server.signUp("Gus Guest", "0044" + n + "2");
        hostId = call("GET", "/v2/user", hostToken, null).get("id").getAsLong();
        guestId = call("GET", "/v2/user", guestToken, null).get("id").getAsLong();
        long now = System.currentTimeMillis() / 1000;
        eventId = call("POST", "/v2/event", hostToken, "{\"name\":\"Party\",\"type\":\"party\",\"time_zone\":\"UTC\",\"start_time\":"
                + (now - 3600) + ",\"end_time\":" + (now + 86400) + "}").get("id").getAsLong();
        call("POST", "/v1/event/invites", hostToken, "{\"event_id\":" + eventId
                + ",\"invites\":[{\"name\":\"Gus\",\"type\":1,\"contact_info\":\"0044" + n + "2\"}]}");
        call("PUT", "/v1/event/accept", guestToken, "{\"event_id\":" + eventId + ",\"accepted\":1}");
        hostPhoto = upload(hostId, "h" + n, "image", 1);
        guestPhoto = upload(guestId, "g" + n, "image", 2);
    }

    /** Uploads a photo or a 5 s video as the app's uploader names it and returns the new asset's id. */
    long upload(long userId, String uuid, String kind, int second) {
        server.call("PUT", "/storage/veri-uploads/v4/" + kind + "/" + userId + "/0/" + uuid + "_" + eventId + "_" + second
                + "000_400_300_0_0_5", null, kind);
        for (com.google.gson.JsonElement a : call("GET", "/v1/event/" + eventId + "/all", hostToken, null).getAsJsonArray("assets")) {
            if (uuid.equals(a.getAsJsonObject().get("uuid").getAsString())) {
                return a.getAsJsonObject().get("id").getAsLong();
            }
        }
        throw new IllegalStateException("not uploaded");
    }

    JsonObject call(String method, String path, String token, String body) {
        return (JsonObject) server.call(method, path, token, body);
    }

    /** The asset as the signed-in user sees it on the server. */
    JsonObject asset(long id) {
        return call("GET", "/v1/asset/" + id, token, null).getAsJsonObject("asset");
    }

    /** Signs the app in as the host or the guest and stores the event as the app loaded it. */
    ViewerWorld signIn(boolean asHost) throws Exception {
        token = asHost ? hostToken : guestToken;
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        UserProfile profile = new Gson().fromJson(call("GET", "/v2/user", token, null), UserProfile.class);
        app.getComponents().getUserRepo().setAccountFromLogin(profile, token, false);
        event = new Gson().fromJson(call("GET", "/v2/event/" + eventId, token, null), Event.class);
        CompletableFuture.runAsync(() -> EventsRepository.getInstance().insertEvent(event)).get(10, TimeUnit.SECONDS);
        return this;
    }

    /** Opens the asset as a notification does and waits until the viewer shows it. */
    SingleAssetViewActivity open(long assetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleAssetViewActivity.class)
                .putExtra("key_event_id", eventId).putExtra("key_asset_id", assetId).putExtra("from_notification", true);
        SingleAssetViewActivity activity = Robolectric.buildActivity(SingleAssetViewActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets background work and the server's answers reach the main thread. */
    static void settle() {
        until(() -> false, 20);
    }

    /** Settles until done holds, for at most tries tenths of a second. */
    static void until(java.util.function.BooleanSupplier done, int tries) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static AssetViewerFragment viewer(Activity activity) {
        for (Object f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof AssetViewerFragment) {
                return (AssetViewerFragment) f;
            }
        }
        return null;
    }
}
