/*
 * Robolectric tests driving EditEventActivity end to end against the server: a host changes an
 * event's name, code and end date and time and saves it, and a host deletes an event after two
 * confirmations. createEvent posts a party in New York time at offsets from now; it is static and
 * package-visible, so EditEventRulesTest builds its events with it too. Each test opens the
 * activity with the server's event JSON as an extra, works through its views and dialogs, then
 * reads the event back from the server. Dialogs are answered by confirm, which idles the main
 * looper so the click's work runs before the test goes on.
 */
package com.evlarix.veri.eventsettings;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.VeriApplication;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EditEventActivityTest {
    private VeriApplication app;
    private SignedInUser host;

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        host = SignedInUser.signUp("Cy Doe").signIn();
    }

    /** An event of the host on the server, starting and ending at these offsets from now (seconds). */
    static JsonObject createEvent(SignedInUser host, String hash, long startOffset, long endOffset) {
        // The server keeps times in whole seconds, so milliseconds are divided by 1000 and the
        // offsets are in seconds, e.g. 2 * 86400 is two days.
        long now = System.currentTimeMillis() / 1000;
        // Returns the event as the server answered it, including the "id" and "start_time" the
        // tests read later.
        return host.server.call("POST", "/v2/event", host.token, "{\"name\":\"Cy's Party\",\"type\":\"party\",\"hash\":\"" + hash
                + "\",\"time_zone\":\"America/New_York\",\"host_names\":[\"Cy Doe\"],\"start_time\":" + (now + startOffset)
                + ",\"end_time\":" + (now + endOffset) + "}").getAsJsonObject();
    }

    private EditEventActivity open(JsonObject event) {
        Intent intent = new Intent(app, EditEventActivity.class).putExtra("event_json", event.toString());
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
    }

    private JsonObject serverEvent(long id) {
        // When the event is gone, the delete test expects this call to throw an
        // IllegalStateException whose message contains 404.
        return host.server.call("GET", "/v2/event/" + id, host.token, null).getAsJsonObject();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main thread, so the next dialog or result exists
        // when the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostEditsNameDatesAndCodeAndSaves() {
        String code = "CYEDIT" + System.nanoTime() % 100000;
        // The event starts two days ahead and lasts one hour.
        JsonObject event = createEvent(host, "CYOLD" + System.nanoTime() % 100000, 2 * 86400, 2 * 86400 + 3600);
        long id = event.get("id").getAsLong();
        // A one-element array lets the anonymous receiver count broadcasts, as a local variable it
        // captures can't be reassigned.
        int[] edited = new int[1];
        // Registered before the activity opens, so no "action_event_edited" broadcast can be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                edited[0]++;
            }
        }, new IntentFilter("action_event_edited"));
        EditEventActivity activity = open(event);

        // Tapping the details row opens the edit form; the test waits until its name field exists
        // and has been filled.
        activity.findViewById(R.id.event_details_layout).performClick();
        waitFor(() -> activity.findViewById(R.id.event_name_et) != null
                && ((EditText) activity.findViewById(R.id.event_name_et)).length() > 0);
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("EditFragment");
        View view = form.getView();
        ((EditText) view.findViewById(R.id.event_name_et)).setText("Cy's Big Party");
        EditText codeField = view.findViewById(R.id.event_code_edit);
        codeField.setText(code);
        // Calling the focus listener with false acts as if the code field lost focus, which starts
        // the code check; save turns enabled once it passes.
        codeField.getOnFocusChangeListener().onFocusChange(codeField, false);
        waitFor(() -> view.findViewById(R.id.save_button).isEnabled());

        // the end moves to the next day, 23:30
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        // Builds the expected end in New York time from the event's start, moved one day on.
        end.setTimeInMillis(event.get("start_time").getAsLong() * 1000);
        end.add(Calendar.DAY_OF_MONTH, 1);
        view.findViewById(R.id.end_date_text).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        confirm();
        view.findViewById(R.id.end_time_text).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(23, 30);
        confirm();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 30);

        // Saving sends the edits and sends the broadcast the counter waits for.
        view.findViewById(R.id.save_button).performClick();
        waitFor(() -> edited[0] > 0);

        JsonObject saved = serverEvent(id);
        assertEquals("Cy's Big Party", saved.get("name").getAsString());
        // The server stores the code in lower case.
        assertEquals(code.toLowerCase(), saved.get("hash").getAsString());
        // Compares whole minutes: the calendar's milliseconds / 60000 against the server's seconds
        // / 60.
        assertEquals(end.getTimeInMillis() / 60000, saved.get("end_time").getAsLong() / 60);
        assertEquals(1, edited[0]);
        assertEquals("Event Saved!", ShadowToast.getTextOfLatestToast());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // At least one alarm is scheduled after the save.
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() > 0);
    }

    @Test
    public void hostDeletesTheEventAfterTwoConfirmations() {
        // Starts one day ahead and ends two days ahead.
        JsonObject event = createEvent(host, "CYDEL" + System.nanoTime() % 100000, 86400, 2 * 86400);
        long id = event.get("id").getAsLong();
        EditEventActivity activity = open(event);

        View delete = activity.findViewById(R.id.delete_event_text_view);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting asks twice, so the positive button is pressed on two dialogs in turn.
        confirm();
        confirm();
        waitFor(() -> "Event deleted!".equals(ShadowToast.getTextOfLatestToast()));
        try {
            serverEvent(id);
            fail("the event is still on the server");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
        // Moves the main looper's clock on two seconds, so work posted with a delay after the
        // deletion runs before the finish check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }
}
