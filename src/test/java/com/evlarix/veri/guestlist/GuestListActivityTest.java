/*
 * Robolectric tests of the guest list screen, run through GuestWorld: showing guests and invites
 * with names from the device's contacts, making a guest an admin and back, banning a guest,
 * deleting an invite, a guest leaving, and the sync that names unnamed invites. Each test signs
 * users up, creates an event on the server that began a minute ago, fills in guests and invites,
 * then opens the screen. It acts through row menus and dialogs and checks both the screen and the
 * server's state.
 */
package com.evlarix.veri.guestlist;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuestListActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh GuestWorld with contacts
     * permission and the device address book set up.
     */
    private final GuestWorld w = new GuestWorld();

    /**
     * Returns the server's "host" flag for the guest with this name, and throws when no guest has
     * it, so a missing guest fails the test instead of reading as false.
     */
    private boolean isHostOnServer(String token, long eventId, String name) {
        for (JsonElement g : w.guestList(token, eventId).getAsJsonArray("guests")) {
            JsonObject guest = g.getAsJsonObject();
            if (guest.get("name").getAsString().equals(name)) {
                return guest.get("host").getAsBoolean();
            }
        }
        throw new AssertionError(name + " is no guest");
    }

    @Test
    public void showsGuestsThenInvitesNamedFromTheDeviceContacts() {
        String host = SignedInUser.signUp("Ann Host").signIn().token;
        // An offset of -60 starts the event one minute ago.
        long id = w.createEvent(host, -60);
        w.join(SignedInUser.signUp("Bob Guest").token, id);
        w.invite(host, id, "", "0012025550177", 0); // Cara's number on the device
        w.invite(host, id, "", "dan@example.com", 1); // Dan's e-mail on the device
        w.invite(host, id, "", "zed@example.com", 1);
        w.invite(host, id, "", "0012025550188", 0);

        w.open(id);
        // Six rows: the host, the joined guest and the four invites.
        waitFor(() -> w.rows().size() == 6);

        // Invites whose contact matches the device's contacts show the contact's name; the others
        // show the raw e-mail or a formatted number.
        assertEquals(Arrays.asList("Ann Host", "Bob Guest", "Cara Phone", "Dan Mail", "zed@example.com", "+1 202-555-0188"), w.rows());
        assertEquals("Owner", w.item("Ann Host").role);
        String hash = w.server.call("GET", "/v2/event/" + id, host, null).getAsJsonObject().get("hash").getAsString();
        // The event code field shows the event's hash as the server holds it.
        assertEquals(hash, ((TextView) w.activity.findViewById(R.id.event_code_tv)).getText().toString());
    }

    @Test
    public void hostPromotesAndDemotesAGuest() {
        String host = SignedInUser.signUp("Ann Host").signIn().token;
        long id = w.createEvent(host, -60);
        w.join(SignedInUser.signUp("Bob Guest").token, id);
        w.open(id);

        // The first menu item makes the guest an admin; the server's "host" flag follows.
        w.menu("Bob Guest", 0);
        waitFor(() -> "Admin".equals(w.item("Bob Guest").role));
        assertTrue(isHostOnServer(host, id, "Bob Guest"));

        // The same item again removes the role, leaving it null.
        w.menu("Bob Guest", 0);
        waitFor(() -> w.item("Bob Guest").role == null);
        assertFalse(isHostOnServer(host, id, "Bob Guest"));
    }

    @Test
    public void hostBansARegisteredGuest() {
        String host = SignedInUser.signUp("Ann Host").signIn().token;
        long id = w.createEvent(host, -60);
        String bob = SignedInUser.signUp("Bob Guest").token;
        w.join(bob, id);
        w.open(id);

        // For a registered guest the second menu item bans them after confirmation, which removes
        // the event from their events too.
        w.menu("Bob Guest", 1);
        GuestWorld.confirm();
        waitFor(() -> w.rows().size() == 1);

        assertEquals(Arrays.asList("Ann Host"), w.rows());
        assertFalse(w.inEventsOf(bob, id));
    }

    @Test
    public void hostDeletesAnInvite() {
        String host = SignedInUser.signUp("Ann Host").signIn().token;
        long id = w.createEvent(host, -60);
        w.invite(host, id, "Zed", "zed@example.com", 1);
        w.open(id);
        waitFor(() -> w.rows().size() == 2);

        // An invite's item has an id of 0 or less, unlike a registered guest's; its second menu
        // item deletes the invite.
        assertTrue(w.item("zed@example.com").guest.id <= 0);
        w.menu("zed@example.com", 1);
        GuestWorld.confirm();
        waitFor(() -> w.rows().size() == 1);

        assertTrue(w.serverInvites(host, id).isEmpty());
    }

    @Test
    public void guestLeavesTheEvent() {
        // Only the guest signs in, so the screen is opened as the guest rather than the host.
        String host = SignedInUser.signUp("Ann Host").token;
        long id = w.createEvent(host, -60);
        SignedInUser bob = SignedInUser.signUp("Bob Guest").signIn();
        w.join(bob.token, id);
        w.open(id);
        waitFor(() -> w.rows().size() == 2);

        RecyclerView list = w.activity.findViewById(R.id.recycler_view);
        list.getChildAt(1).findViewById(R.id.leave_icon).performClick(); // own row, listed first
        // Runs the click's posted work, so the confirmation dialog exists before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        GuestWorld.confirm();
        // Leaving starts another activity, which the test waits for before checking that it is the
        // home screen.
        waitFor(() -> shadowOf(w.activity).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(w.activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(w.inEventsOf(bob.token, id));
    }

    @Test
    public void weeklySyncNamesUnnamedInvitesFromTheDeviceContacts() {
        String host = SignedInUser.signUp("Ann Host").signIn().token;
        long id = w.createEvent(host, -60);
        w.invite(host, id, "", "0012025550177", 0);
        w.invite(host, id, "", "dan@example.com", 1);

        w.open(id);
        // Opening the screen starts the sync, so the test waits until both invites carry the
        // contacts' names on the server.
        waitFor(() -> !w.serverInvites(host, id).contains("/dan@example.com/1")
                && w.serverInvites(host, id).contains("Cara Phone/0012025550177/0"));

        assertEquals(Arrays.asList("Cara Phone/0012025550177/0", "Dan Mail/dan@example.com/1"), w.serverInvites(host, id));
        // The sync also records when contacts were last synced.
        assertTrue(w.app.getComponents().getUserRepo().getContactsUpdateTime() > 0);
    }
}
