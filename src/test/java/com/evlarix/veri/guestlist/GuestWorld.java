/*
 * Test helper combining a host's event on the server, the device's address book and the guest list
 * screen. One server, started when the class initializes, is shared by every instance; the
 * constructor grants contacts permission and installs three phone contacts and one e-mail contact.
 * The server helpers post or read JSON with a user's token, while the screen helpers need open()
 * first, since activity stays null until then. rows lays the RecyclerView out at a fixed size so
 * its row views exist, and menu and confirm drive the popup menus and dialogs by finding a row
 * from its name.
 */
package com.evlarix.veri.guestlist;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.guestlist.list.GuestListItem;
import com.evlarix.veri.guestlist.list.GuestListViewModel;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A host's event on the stand-in server, the device's address book and the guest list screen. */
class GuestWorld {
    static final StandInServer server = StandInServer.start();
    final VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
    GuestListActivity activity;

    GuestWorld() {
        // Permission is granted before the contacts are installed, so reads of the address book
        // are allowed once the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // a US number, one in France (a country that can't be chosen) and one in the UK; one e-mail
        DeviceContacts.install(
                new String[][]{{"Cara Phone", "(202) 555-0177"}, {"Eve Paris", "+33 6 12 34 56 78"}, {"Gus London", "+44 7911 123456"}},
                new String[][]{{"Dan Mail", "dan@example.com"}});
    }

    long createEvent(String token, long startOffset) {
        long now = System.currentTimeMillis() / 1000;
        // The end is always one day (86,400 s) after the start; only the event's id is returned.
        return server.call("POST", "/v2/event", token, "{\"name\":\"Picnic\",\"type\":\"party\",\"host_names\":[\"Ann\"],\"start_time\":"
                + (now + startOffset) + ",\"end_time\":" + (now + startOffset + 86400) + "}").getAsJsonObject().get("id").getAsLong();
    }

    void join(String token, long eventId) {
        // "accepted":1 makes the token's user join the event as a guest.
        server.call("PUT", "/v1/event/accept", token, "{\"event_id\":" + eventId + ",\"accepted\":1}");
    }

    void invite(String token, long eventId, String name, String contact, int type) {
        // Tests pass type 0 for phone numbers and 1 for e-mails; an empty name leaves the invite
        // unnamed.
        server.call("POST", "/v1/event/invites", token, "{\"event_id\":" + eventId + ",\"source\":\"test\",\"invites\":[{\"name\":\""
                + name + "\",\"contact_info\":\"" + contact + "\",\"type\":" + type + "}]}");
    }

    JsonObject guestList(String token, long eventId) {
        return server.call("GET", "/v1/event/guest_list/" + eventId, token, null).getAsJsonObject();
    }

    /** "name/contact/type" of each open invite of the event on the server. */
    List<String> serverInvites(String token, long eventId) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : guestList(token, eventId).getAsJsonArray("invites")) {
            JsonObject i = e.getAsJsonObject();
            out.add(i.get("name").getAsString() + "/" + i.get("contact_info").getAsString() + "/" + i.get("type").getAsInt());
        }
        return out;
    }

    boolean inEventsOf(String token, long eventId) {
        // Lists the events of the token's user, to tell whether they still belong to this one.
        JsonArray events = server.call("GET", "/v2/events", token, null).getAsJsonObject().getAsJsonArray("events");
        for (JsonElement e : events) {
            if (e.getAsJsonObject().get("id").getAsLong() == eventId) {
                return true;
            }
        }
        return false;
    }

    /** Opens the guest list of the event and waits for its rows. */
    void open(long eventId) {
        Intent intent = new Intent(app, GuestListActivity.class).putExtra("key_event_id", eventId).putExtra("key_source", "test");
        activity = Robolectric.buildActivity(GuestListActivity.class, intent).setup().get();
        // Waits for at least one row; callers wait for the exact count they need.
        waitFor(() -> !rows().isEmpty());
    }

    /** The names on the guest rows, top to bottom. */
    List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without measure and layout the RecyclerView creates no child views, so getChildCount
        // would stay 0; 4000 pixels high leaves room for every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name_view);
            // Children without a name view are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    GuestListViewModel viewModel() {
        // Scoped to the activity, so this is the same model the screen uses, and its state shows
        // roles and ids the rows don't.
        return ViewModelProviders.of(activity).get(GuestListViewModel.class);
    }

    GuestListItem item(String name) {
        // Searches the model's guest state rather than the views and returns null when no item has
        // this name.
        for (GuestListItem item : viewModel().getGuestListState().getValue().guests) {
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /** Opens the options menu of the guest's row and taps its item at that position. */
    void menu(String name, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Called for its layout, so the row views exist before they are searched.
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.name_view);
            if (row != null && row.getText().toString().equals(name)) {
                list.getChildAt(i).findViewById(R.id.options_menu_icon).performClick();
            }
        }
        // Runs the click's work, so the popup window is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        // Builds the item's view from the adapter, as performItemClick is given a view, position
        // and id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first and returns the first ListView found, or null when none exists.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition makes a non-group view end the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Answers the latest confirmation dialog with its positive button. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** "name|address" of each row of the invite drawer's list. */
    List<String> inviteRows() {
        ListView list = activity.findViewById(R.id.guest_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built from the adapter rather than the list's children, so rows that aren't
            // laid out are counted too.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name_view)).getText() + "|" + ((TextView) row.findViewById(R.id.cellphone_number_view)).getText());
        }
        return rows;
    }

    void clickInviteRow(String name) {
        ListView list = activity.findViewById(R.id.guest_list_view);
        List<String> rows = inviteRows();
        for (int i = 0; i < rows.size(); i++) {
            // Matching on the name plus "|" keeps one name from matching a longer name that begins
            // with it.
            if (rows.get(i).startsWith(name + "|")) {
                // Clicks by position only; no view or id is needed.
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + rows);
    }
}
