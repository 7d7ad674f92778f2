package com.evlarix.veri.assetviewer;

import static com.evlarix.veri.SignedInUser.settle;

import android.app.Activity;
import android.content.Intent;

import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.misc.SingleAssetViewActivity;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A host and a guest of one live event on the stand-in server, each with one photo in it; the app
 * is signed in as one of them and holds the event, as the viewer's tests need it.
 */
final class ViewerWorld {
    final SignedInUser host = SignedInUser.signUp("Hal Host");
    final SignedInUser guest = SignedInUser.signUp("Gus Guest");
    final long eventId, hostPhoto, guestPhoto;
    String token;
    Event event;

    ViewerWorld() {
        long now = System.currentTimeMillis() / 1000;
        eventId = call("POST", "/v2/event", host.token, "{\"name\":\"Party\",\"type\":\"party\",\"time_zone\":\"UTC\",\"start_time\":"
                + (now - 3600) + ",\"end_time\":" + (now + 86400) + "}").get("id").getAsLong();
        call("POST", "/v1/event/invites", host.token, "{\"event_id\":" + eventId
                + ",\"invites\":[{\"name\":\"Gus\",\"type\":1,\"contact_info\":\"" + guest.phone + "\"}]}");
        call("PUT", "/v1/event/accept", guest.token, "{\"event_id\":" + eventId + ",\"accepted\":1}");
        hostPhoto = upload(host.id, "h" + eventId, "image", 1);
        guestPhoto = upload(guest.id, "g" + eventId, "image", 2);
    }

    /** Uploads a photo or a 5 s video as the app's uploader names it and returns the new asset's id. */
    long upload(long userId, String uuid, String kind, int second) {
        call("PUT", "/storage/veri-uploads/v4/" + kind + "/" + userId + "/0/" + uuid + "_" + eventId + "_" + second
                + "000_400_300_0_0_5", null, kind);
        for (JsonElement a : call("GET", "/v1/event/" + eventId + "/all", host.token, null).getAsJsonArray("assets")) {
            if (uuid.equals(a.getAsJsonObject().get("uuid").getAsString())) {
                return a.getAsJsonObject().get("id").getAsLong();
            }
        }
        throw new IllegalStateException("not uploaded");
    }

    JsonObject call(String method, String path, String token, String body) {
        return (JsonObject) host.server.call(method, path, token, body);
    }

    /** The asset as the signed-in user sees it on the server. */
    JsonObject asset(long id) {
        return call("GET", "/v1/asset/" + id, token, null).getAsJsonObject("asset");
    }

    /** Signs the app in as the host or the guest and stores the event as the app loaded it. */
    ViewerWorld signIn(boolean asHost) throws Exception {
        token = (asHost ? host : guest).signIn().token;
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

    static AssetViewerFragment viewer(Activity activity) {
        for (Object f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof AssetViewerFragment) {
                return (AssetViewerFragment) f;
            }
        }
        return null;
    }
}
