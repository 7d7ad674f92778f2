/*
 * Robolectric tests drive the guest-list invite drawer from its three sources: device contacts,
 * device emails and guests of the host's earlier events. Before each test the host signs up,
 * creates an event through GuestWorld and opens its screen. Each test then opens one drawer, taps
 * rows or types an entry, and checks the send button's label, any alert or toast, and the invites
 * the server stored for that host and event. The private helpers hold the waits and view lookups
 * the tests repeat.
 */
package com.evlarix.veri.guestlist;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own GuestWorld;
     * the helpers below all read its activity and rows.
     */
    private final GuestWorld w = new GuestWorld();
    /**
     * Set in openGuestList before each test; later calls to serverInvites read the stored invites
     * with this token and event id.
     */
    private String host;
    private long id;

    @Before
    public void openGuestList() {
        host = SignedInUser.signUp("Ann Host").signIn().token;
        id = w.createEvent(host, -60);
        w.open(id);
    }

    /** Taps the header row that opens the drawer with that kind of invite and waits for its list. */
    private void openInvites(int headerRow) {
        // Clicking the header opens the drawer for that source; the wait that follows only ends
        // once the drawer holds at least one row, so an empty source would never satisfy it.
        w.activity.findViewById(headerRow).performClick();
        waitFor(() -> !w.inviteRows().isEmpty());
    }

    private void search(String text) {
        ((EditText) w.activity.findViewById(R.id.search_text)).setText(text);
        // A typed entry is expected as the last row of the list, so the wait checks that the last
        // row begins with the typed text; for example, search("12345") waits for a last row
        // starting "12345".
        waitFor(() -> w.inviteRows().size() > 0 && w.inviteRows().get(w.inviteRows().size() - 1).startsWith(text));
    }

    /**
     * The same button both shows the "Invite (n) Guests" count and sends the selection.
     */
    private Button sendButton() {
        return w.activity.findViewById(R.id.select_button);
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void invitesDeviceContactsOfCountriesThatCanBeChosen() {
        openInvites(R.id.invite_contacts_layout);

        // Rows read "name|digits"; the Paris number carries a "- Not Available" suffix, which
        // marks the one contact that cannot be chosen.
        assertEquals(Arrays.asList("Cara Phone|12025550177", "Eve Paris|33612345678 - Not Available", "Gus London|447911123456"), w.inviteRows());
        w.clickInviteRow("Eve Paris");
        // Tapping the unavailable row selects nothing, so the button is still disabled.
        assertFalse(sendButton().isEnabled());
        w.clickInviteRow("Cara Phone");
        w.clickInviteRow("Gus London");
        assertEquals("Invite (2) Guests", sendButton().getText().toString());
        sendButton().performClick();
        waitFor(() -> w.serverInvites(host, id).size() == 2);

        // The server keeps each number as "00" plus the row's digits, with a trailing 0 field, so
        // 12025550177 is stored as 0012025550177.
        assertEquals(Arrays.asList("Cara Phone/0012025550177/0", "Gus London/00447911123456/0"), w.serverInvites(host, id));
        waitFor(() -> "2 invites sent".equals(ShadowToast.getTextOfLatestToast()));
        // The drawer layout is the first child of the activity's content view.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) w.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT)); // closed after sending
    }

    @Test
    public void invitesDeviceEmailsAndATypedOne() {
        openInvites(R.id.invite_email_layout);
        assertEquals(Arrays.asList("Dan Mail|dan@example.com"), w.inviteRows());
        w.clickInviteRow("Dan Mail");

        // The typed address keeps its capitals and has a trailing space; the row text keeps the
        // space, and clickInviteRow must match it exactly.
        search("New@Example.com ");
        w.clickInviteRow("New@Example.com ");
        sendButton().performClick();
        waitFor(() -> w.serverInvites(host, id).size() == 2);

        // The server gets the typed address trimmed but with its case kept, used as both name and
        // address, with the trailing 1 field that email invites carry.
        assertEquals(Arrays.asList("Dan Mail/dan@example.com/1", "New@Example.com/New@Example.com/1"), w.serverInvites(host, id));
    }

    @Test
    public void invitesGuestsOfPreviousEvents() {
        long past = w.createEvent(host, -30 * 86400);
        // A user who joined the past event and an address invited to it both become candidates in
        // the previous-events drawer.
        w.join(SignedInUser.signUp("Hugo Old").token, past);
        w.invite(host, past, "Ivy", "ivy@example.com", 1);
        openInvites(R.id.invite_events_layout);

        assertEquals(2, w.inviteRows().size());
        // Only the prefix of this guest's number is fixed, because signUp gives the user the rest.
        assertTrue(w.inviteRows().get(0).startsWith("Hugo Old|447911"));
        assertEquals("Ivy|ivy@example.com", w.inviteRows().get(1));
        w.clickInviteRow("Hugo Old");
        w.clickInviteRow("Ivy");
        sendButton().performClick();
        waitFor(() -> w.serverInvites(host, id).size() == 2);

        // The regex accepts any six digits after the fixed prefix, mirroring the prefix check on
        // the row.
        assertTrue(w.serverInvites(host, id).get(0).matches("Hugo Old/00447911\\d{6}/0"));
        assertEquals("Ivy/ivy@example.com/1", w.serverInvites(host, id).get(1));
    }

    @Test
    public void typedPhoneNeedsSevenCharacters() {
        openInvites(R.id.invite_contacts_layout);
        search("12345");
        // Five characters are too short for a typed phone, so tapping the row raises an alert
        // instead of selecting it.
        w.clickInviteRow("12345");

        assertEquals("You can only add a valid phone number!", alert());
        assertEquals("Invite (0) Guests", sendButton().getText().toString());
    }

    @Test
    public void typedEmailMustBeAnEmailAddress() {
        openInvites(R.id.invite_email_layout);
        search("dan.example.com");
        w.clickInviteRow("dan.example.com");

        assertEquals("You can only add a valid email!", alert());
        assertEquals("Invite (0) Guests", sendButton().getText().toString());
    }

    @Test
    public void typedNumberThatIsNoPhoneIsNotSent() {
        openInvites(R.id.invite_contacts_layout);
        search("1234567");
        w.clickInviteRow("1234567");
        // Seven digits pass the length check and count as one chosen guest, even though the send
        // is refused later.
        assertEquals("Invite (1) Guests", sendButton().getText().toString());
        sendButton().performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The alert text is also the assertion message, so a failure prints what was actually
        // shown; the typed text appears twice because it serves as both name and number.
        assertTrue(alert(), alert().startsWith("We've detected the contact info for 1234567 1234567 is invalid."));
        assertTrue(w.serverInvites(host, id).isEmpty());
    }

    @Test
    public void aContactNameStartingWithASpaceIsListed() {
        // This replaces the device contacts with one entry whose name starts with a space and
        // whose number is formatted; the row shows the name unchanged and the number as bare
        // digits with a leading 1, so "(202) 555-0177" becomes 12025550177.
        DeviceContacts.install(new String[][]{{" Cara Phone", "(202) 555-0177"}}, new String[][]{});
        openInvites(R.id.invite_contacts_layout);

        assertEquals(Arrays.asList(" Cara Phone|12025550177"), w.inviteRows());
    }
}
