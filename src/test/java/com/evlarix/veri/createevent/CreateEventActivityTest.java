/*
 * Walks the create-event flow from the type step to the created screen, then checks what the
 * server and cloud storage hold. The device zone is set to New York before each test and restored
 * after, so the event's time zone has a known value. The step helper waits until the fragment for
 * a step is resumed, next clicks that fragment's Next button, and storedCover reads the event's
 * cover through the app's storage component. The test then checks the event found by its code, the
 * user's e-mail and unchanged switches, the stock cover followed by the cropped one, and the
 * launch of the guest list.
 */
package com.evlarix.veri.createevent;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2.CreateStep;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.storage.CloudStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CreateEventActivityTest {
    /**
     * Saved so that resetZone can restore whatever zone the JVM had before the test.
     */
    private TimeZone deviceZone;
    private CreateEventActivity activity;

    @Before
    public void setZone() {
        deviceZone = TimeZone.getDefault();
        // The created event's time_zone is later asserted to equal this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void resetZone() {
        TimeZone.setDefault(deviceZone);
    }

    private Fragment step(CreateEventViewModel2.CreateStep step) {
        // Waits for the fragment to be resumed, not just added, so its view exists and clicks on
        // it take effect.
        waitFor(() -> isShown(step.getTag()));
        return activity.getSupportFragmentManager().findFragmentByTag(step.getTag());
    }

    private boolean isShown(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but not yet resumed counts as not shown.
        return f != null && f.isResumed();
    }

    private void next(Fragment step) {
        step.getView().findViewById(R.id.next_button).performClick();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static byte[] storedCover(VeriApplication app, long eventId) {
        // A one-element array lets the anonymous callback write a result back, because the local
        // itself must be effectively final.
        byte[][] stored = new byte[1][];
        app.getComponents().getStorage().download("veri-events", eventId + ".jpg", new CloudStorage.DownloadCallback() {
            @Override
            public void onSuccess(InputStream in) {
                try {
                    // Wrapped in an unchecked exception because onSuccess cannot throw checked
                    // exceptions.
                    stored[0] = in.readAllBytes();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onRetry() {
            }
        });
        // Read right after download returns, so the result is null unless onSuccess ran by then.
        // onError leaves it null too, and the waitFor polls treat null as not stored yet.
        return stored[0];
    }

    @Test
    public void createsTheEventThroughAllSteps() throws Exception {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        SignedInUser host = SignedInUser.signUp("Ann Lee");
        // the switches the create flow must keep when it saves the e-mail
        host.server.call("PUT", "/v2/user", host.token, "{\"name\":\"Ann Lee\",\"notify_on_upload\":true,\"wifi_only\":true}");
        host.signIn();
        Intent intent = new Intent(app, CreateEventActivity.class).putExtra("key_host_name", "Ann Lee");
        activity = Robolectric.buildActivity(CreateEventActivity.class, intent).setup().get();

        // type: the default "wedding" (cohost required)
        next(step(CreateStep.STEP_TYPE));

        // name: the code generated from the host name (POST /v2/event/hash) is kept
        Fragment name = step(CreateStep.STEP_NAME);
        // Waits until the status text is filled, so the code field holds the generated code before
        // it is read.
        waitFor(() -> ((TextView) name.getView().findViewById(R.id.hash_status_tv)).length() > 0);
        ((EditText) name.getView().findViewById(R.id.host2_et)).setText("Kim Roe");
        String code = ((EditText) name.getView().findViewById(R.id.hash_code_et)).getText().toString();
        // The final name is built from the first names of both hosts and the default type.
        assertEquals("Ann & Kim's Wedding", ((EditText) name.getView().findViewById(R.id.final_name_et)).getText().toString());
        next(name);

        // dates: the end date and the end time must be picked before Next is enabled
        Fragment date = step(CreateStep.STEP_DATE);
        waitFor(() -> ((TextView) date.getView().findViewById(R.id.timezone_tv)).length() > 0);
        // Opens the end date and then the end time; confirming the latest dialog sets the end time
        // and enables Next.
        date.getView().findViewById(R.id.end_date_layout).performClick();
        date.getView().findViewById(R.id.end_date_layout).findViewById(R.id.time_tv).performClick();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(date.getView().findViewById(R.id.next_button).isEnabled());
        next(date);

        // e-mail, then the event is created
        Fragment email = step(CreateStep.STEP_EMAIL);
        ((EditText) email.getView().findViewById(R.id.email_et)).setText("ann@example.com");
        next(email);
        Fragment created = step(CreateStep.STEP_CREATED);

        // The event is found through its code; exclude_expired=false makes sure the search does
        // not filter it out.
        JsonArray found = host.server.call("GET", "/v3/events/search/" + code + "?exclude_expired=false", host.token, null).getAsJsonArray();
        assertEquals(1, found.size());
        JsonObject event = found.get(0).getAsJsonObject();
        assertEquals("Ann & Kim's Wedding", event.get("name").getAsString());
        assertEquals("wedding", event.get("type").getAsString());
        assertEquals("America/New_York", event.get("time_zone").getAsString());
        // The host names are stored in order: the signed-in host first, then the co-host typed in.
        assertEquals("[\"Ann Lee\",\"Kim Roe\"]", event.get("host_names").toString());
        long sevenDays = 7 * 24 * 3600;
        // sevenDays minus one day is 518400 s, so the default start must be more than six days
        // ahead.
        assertTrue(event.get("start_time").getAsLong() > System.currentTimeMillis() / 1000 + sevenDays - 24 * 3600);
        JsonObject user = host.server.call("GET", "/v2/user", host.token, null).getAsJsonObject();
        assertEquals("ann@example.com", user.get("email").getAsString());
        // Saving the e-mail must leave both switches set earlier as true.
        assertTrue(user.get("notify_on_upload").getAsBoolean() && user.get("wifi_only").getAsBoolean());

        // created: the type's stock cover is uploaded as <id>.jpg, then a cropped cover replaces it
        long id = event.get("id").getAsLong();
        waitFor(() -> storedCover(app, id) != null);
        // A stored cover whose first byte is 0xFF; storedCover may return null before then, which
        // waitFor above rules out.
        assertEquals((byte) 0xFF, storedCover(app, id)[0]); // a JPEG
        File cropped = new File(app.getCacheDir(), "cropped");
        Files.write(cropped.toPath(), new byte[] {1, 2, 3});
        // Hands the created fragment a crop result whose EXTRA_OUTPUT points at the three-byte
        // file.
        created.onActivityResult(6709, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        // Waits until the stored cover is replaced by the three-byte cropped file.
        waitFor(() -> storedCover(app, id).length == 3);
        assertArrayEquals(new byte[] {1, 2, 3}, storedCover(app, id));

        // then "invite guests" opens the guest list of the new event
        created.getView().findViewById(R.id.invite_guests_button).performClick();
        Intent guests = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuestListActivity.class.getName(), guests.getComponent().getClassName());
        assertEquals(id, guests.getLongExtra("key_event_id", 0));
        // The guest list opens for the new event's id, with the contacts-invites action.
        assertEquals("action_contacts_invites", guests.getStringExtra("key_action"));
    }
}
