/*
 * Robolectric tests that drive the onboarding activity through its fragment steps (get started,
 * phone, code, avatar) against a StandInServer, then check what the app stored and what the server
 * records. Helpers perform the UI steps: submitPhone reaches the phone step and submits a number,
 * type sets a field, pickAvatar answers the picker and crop screens, and pickCountry chooses from
 * the country dialog. Each of them idles or polls the main looper, so work the screen posts has
 * run before the next assert. Steps are looked up by fragment tag, and tests poll for a tag to
 * appear before touching that step's views.
 */
package com.evlarix.veri.onboarding;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.evlarix.veri.R;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.onboarding.framework.OnboardingActivity;
import com.evlarix.veri.stubs.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server; tests
     * read SMS codes from it and check accounts and events through its call method.
     */
    private final StandInServer server = StandInServer.start();
    private final VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by submitPhone or by a test that builds the activity itself; step, type and pickCountry
     * read it, so they only work after it is set.
     */
    private OnboardingActivity activity;

    /**
     * Returns null until the step's fragment is added, which is the condition the waitFor loops
     * poll on.
     */
    private Fragment step(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idling the main looper after setText runs whatever the screen posts in response, so a
     * following click or assert sees the result; the wrong-code test depends on this because
     * typing a code alone triggers the check.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens onboarding fresh and enters the number on the phone step (country: the device's, US). */
    private void submitPhone(String national) {
        // Each call builds a new activity, so a test that calls this starts again from the
        // get-started step.
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        waitFor(() -> step("onboarding_get_started") != null);
        activity.findViewById(R.id.get_started_button).performClick();
        waitFor(() -> step("onboarding_phone") != null);
        type(R.id.phone_edit_text, national);
        activity.findViewById(R.id.next_button).performClick();
        // The wait ends on the first of three outcomes: the code step appears for an accepted
        // number, a toast appears for a refused one, or the screen's own toast view becomes
        // visible for a number that already has an account.
        waitFor(() -> step("onboarding_code") != null || ShadowToast.getLatestToast() != null
                || activity.findViewById(R.id.toast_view).isShown());
    }

    /**
     * The permission and mounted storage are set before the avatar click, because the click starts
     * the picker right away.
     */
    private void pickAvatar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the camera's temp file goes there
        activity.findViewById(R.id.avatar_view).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // A real 400 by 300 JPEG is written to the cache dir, so the app's image handling has a
        // decodable file when it receives the picker result.
        File photo = new File(app.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker result must be delivered before the crop intent is read, because the crop
        // screen is only started once the picker answers; getNextStartedActivityForResult takes
        // started intents in order.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop result points EXTRA_OUTPUT back at the same file, so the cropped avatar is the
        // blue image written above.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Covers the full path from a stored referral attribution to the home screen: the account gets
     * the verified phone, accepted terms and the server-side name, the referrer is cleared, and
     * the new user becomes a guest of the referring event.
     */
    @Test
    public void newUserSignsUpFromThePhoneStepToHome() throws Exception {
        // invited through a host's event link: the attribution the start screen stores (no hash)
        String hostToken = SignedInUser.signUp("Hal Host").token;
        // A start of 1 and an end of 4000000000 seconds give a window that contains the current
        // time whenever the test runs.
        JsonObject event = server.call("POST", "/v2/event", hostToken,
                "{\"name\":\"Hal's Party\",\"type\":\"wedding\",\"host_names\":[\"Hal\"],\"start_time\":1,\"end_time\":4000000000}").getAsJsonObject();
        Attribution attribution = new Attribution();
        attribution.eventId = event.get("id").getAsLong();
        attribution.eventName = "Hal's Party";
        attribution.hostFirstName = "hal";
        attribution.email = "Ann@Example.com";
        // The referrer is stored before onboarding opens, because sign-up reads it from the user
        // repo.
        app.getComponents().getUserRepo().setReferrer(attribution);

        submitPhone("2025550142");
        assertNotNull(step("onboarding_code"));
        // The server keeps the last code it texted to each number; typing it is enough to move on,
        // with no click.
        type(R.id.phone_validation_input_field, server.lastSmsCode("0012025550142"));
        waitFor(() -> step("onboarding_avatar") != null);

        // With neither photo nor name, next is refused and the add-photo label turns red instead
        // of the step advancing.
        activity.findViewById(R.id.next_button).performClick(); // no photo, no name: refused
        assertEquals(activity.getResources().getColor(R.color.veri_red_2),
                ((TextView) activity.findViewById(R.id.add_photo_tv)).getCurrentTextColor());
        pickAvatar();
        type(R.id.full_name_edit_text, "Ann Lee");
        activity.findViewById(R.id.next_button).performClick();
        // Finishing is the sign that onboarding handed off, and the started activity is checked
        // next.
        waitFor(() -> activity.isFinishing());

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AccountData account = app.getComponents().getUserRepo().getAccount();
        // The stored phone is the ten national digits behind a 001 prefix, the same form the
        // server's SMS record is keyed by.
        assertEquals("0012025550142", account.phone);
        assertTrue(app.getComponents().getUserRepo().isTosAccepted(account.id));
        // Once sign-up has used the attribution, the referrer is cleared.
        assertNull(app.getComponents().getUserRepo().getReferrer());
        // the stored token is the one the server issued in Http-X-Access-Token
        JsonObject me = server.call("GET", "/v2/user", account.accessToken, null).getAsJsonObject();
        assertEquals("Ann Lee", me.get("name").getAsString());
        // the attribution made her a guest of the inviting event
        JsonArray events = server.call("GET", "/v2/events", account.accessToken, null).getAsJsonObject().getAsJsonArray("events");
        // The new account has no other events, so the first event listed must be the referring
        // one.
        assertEquals(attribution.eventId, events.get(0).getAsJsonObject().get("id").getAsLong());
    }

    /**
     * Without SMS access the code step is skipped: a notice dialog tagged no_sms is confirmed, the
     * avatar step follows, and both the stored account and the server record the user as not
     * verified.
     */
    @Test
    public void withoutSmsAccessSignsUpUnverified() throws Exception {
        submitPhone("2025550145");
        activity.findViewById(R.id.no_sms_access).performClick();
        // The idle lets the dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("no_sms");
        notice.getDialog().findViewById(R.id.ok_button).performClick();
        waitFor(() -> step("onboarding_avatar") != null);
        pickAvatar();
        type(R.id.full_name_edit_text, "Cy Nosms");
        activity.findViewById(R.id.next_button).performClick();
        waitFor(() -> activity.isFinishing());

        AccountData account = app.getComponents().getUserRepo().getAccount();
        assertEquals("0012025550145", account.phone);
        assertFalse(account.verified);
        assertFalse(server.call("GET", "/v2/user", account.accessToken, null).getAsJsonObject().get("verified").getAsBoolean());
    }

    /**
     * Nine digits are refused locally: a toast shows, the code step never opens, and lastSmsCode
     * returns null because no code was texted to that number.
     */
    @Test
    public void usNumberMustHaveTenDigits() throws Exception {
        submitPhone("202555014");

        assertEquals(activity.getString(R.string.invalid_us_number), ShadowToast.getTextOfLatestToast());
        assertNull(step("onboarding_code"));
        assertNull(server.lastSmsCode("001202555014"));
    }

    @Test
    public void wrongCodeIsRefusedAndCleared() throws Exception {
        submitPhone("2025550143");
        // Chooses a code that differs from the one sent: 2222 if the server sent 1111, otherwise
        // 1111.
        String wrong = "1111".equals(server.lastSmsCode("0012025550143")) ? "2222" : "1111";

        type(R.id.phone_validation_input_field, wrong);
        // Typing the code starts the check, so the test only waits for the resulting toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.invalid_code_message), ShadowToast.getTextOfLatestToast());
        // The code field is emptied after a wrong code, so the user can type again.
        assertEquals("", ((EditText) activity.findViewById(R.id.phone_validation_input_field)).getText().toString());
        assertNull(step("onboarding_avatar"));
    }

    @Test
    public void existingNumberIsToldASignInLinkWasTexted() throws Exception {
        // Registering the number first makes the phone step treat it as an existing account.
        server.signUp("Bea Old", "0012025550144");

        submitPhone("2025550144");

        assertEquals(activity.getString(R.string.login_texted), ((TextView) activity.findViewById(R.id.tool_tip_tv)).getText().toString());
        assertNull(step("onboarding_code"));
        // The server still texts that number, which the code step assertion shows is not a sign-up
        // code.
        assertNotNull(server.lastSmsCode("0012025550144")); // the sign-in link's token
    }

    @Test
    @Config(qualifiers = "b+es+419")
    public void regionOutsideTheCountryListStartsOnTheUnitedStates() {
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.findViewById(R.id.get_started_button).performClick();
        waitFor(() -> step("onboarding_phone") != null);

        assertEquals("United States (+1)", ((TextView) activity.findViewById(R.id.country_picker_dropdown)).getText().toString());
    }

    /**
     * Assumes the country dialog is already open: the caller clicks the dropdown and idles first.
     * Typing the name filters the list, and the click picks row 0 of the filtered rows.
     */
    private void pickCountry(String name) {
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ((EditText) picker.getDialog().findViewById(R.id.country_picker_search)).setText(name);
        ((ListView) picker.getDialog().findViewById(R.id.country_picker_listview)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A country the app refuses shows the invalid_eu_country tip and leaves the previous choice in
     * place; an allowed one then replaces it.
     */
    @Test
    public void countryThatCannotBeChosenKeepsThePreviousOne() throws Exception {
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        activity.findViewById(R.id.get_started_button).performClick();
        waitFor(() -> step("onboarding_phone") != null);
        TextView country = activity.findViewById(R.id.country_picker_dropdown);
        assertEquals("United States (+1)", country.getText().toString());

        country.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickCountry("France");
        assertEquals(activity.getString(R.string.invalid_eu_country), ((TextView) activity.findViewById(R.id.tool_tip_tv)).getText().toString());
        assertEquals("United States (+1)", country.getText().toString());

        country.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickCountry("United Kingdom");
        assertEquals("United Kingdom (+44)", country.getText().toString());
    }
}
