package com.evlarix.veri.homefeed;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.TestWorkManager;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A signed-in user of the app on the stand-in server, with helpers to make events and read the screen. */
class HomeWorld {
    final VeriApplication app;
    final SignedInUser user = SignedInUser.signUp("Gil Guest").signIn();

    HomeWorld(VeriApplication app, boolean acceptedTerms) {
        this.app = app;
        TestWorkManager.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getComponents().getUserRepo().setTosAccepted(acceptedTerms, user.id);
    }

    HomeActivity home;
    ListView list;

    HomeActivity openHome() {
        return openHome(new Intent(app, HomeActivity.class));
    }

    HomeActivity openHome(Intent intent) {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        list = home.findViewById(R.id.events_listview);
        return home;
    }

    void waitForRows(String... titles) {
        waitFor(() -> rows(list, R.id.event_title_tv, R.id.header_tv).equals(Arrays.asList(titles)));
    }

    /** The dialog the home screen shows under this tag, waiting for it. */
    DialogFragment dialog(String tag) {
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The next screen the home screen (or its drawers) started, waiting for it. */
    Intent nextScreen() {
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Creates an event (start and end in seconds from now) as the given user and returns its id. */
    long event(String hostToken, String name, String code, long start, long end) {
        long now = System.currentTimeMillis() / 1000;
        String body = "{\"name\":\"" + name + "\",\"type\":\"Party\",\"time_zone\":\"UTC\",\"hash\":\"" + code
                + "\",\"start_time\":" + (now + start) + ",\"end_time\":" + (now + end) + ",\"host_names\":[\"Hal\"]}";
        return user.server.call("POST", "/v2/event", hostToken, body).getAsJsonObject().get("id").getAsLong();
    }

    /** A host invites this user to a new event and returns the event's id. */
    long invite(String name, long start, long end) {
        String host = SignedInUser.signUp("Hal Host").token;
        long id = event(host, name, "", start, end);
        user.server.call("POST", "/v1/event/invites", host, "{\"event_id\":" + id
                + ",\"invites\":[{\"name\":\"Gil\",\"type\":1,\"contact_info\":\"" + user.phone + "\"}]}");
        return id;
    }

    /** This user's answer to the event's invite on the server (0 none, 1 accepted, 2 left), or -1 when not listed. */
    int accepted(long eventId) {
        for (JsonElement e : user.server.call("GET", "/v2/events", user.token, null).getAsJsonObject().getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsLong() == eventId) {
                return o.get("accepted").getAsInt();
            }
        }
        return -1;
    }

    JsonObject profileOnServer() {
        return user.server.call("GET", "/v2/user", user.token, null).getAsJsonObject();
    }

    /** The rows of a list as a person reads them: each row's title (or header) text. */
    static List<String> rows(ListView list, int titleId, int headerId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(titleId);
            TextView header = row.findViewById(headerId);
            rows.add(title != null ? title.getText().toString() : header != null ? header.getText().toString() : "");
        }
        return rows;
    }

    /** The on-screen row of the list showing this text. */
    static View row(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
