/*
 * Robolectric tests of the event creation wizard's rules: the order of the detail checks, the
 * event code's length and availability on the server, the e-mail pattern, the date limits and
 * whole-minute saved times, and the year in the created subtitle. Before each test a new user
 * signs up and signs in, and a fresh CreateEventViewModel2 is built from the application's
 * components. The date tests use a separate CreateEventViewModel set to New York time, whose
 * saveEvent writes the chosen times into the wizard's draft. Tests that need a clashing code first
 * post an event with that code through the host's token.
 */
package com.evlarix.veri.createevent;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.createevent.datetime.CodeAvailability;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;
import com.evlarix.veri.createevent.datetime.DefaultImageHandler;
import com.evlarix.veri.misc.TimeZoneProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CreateEventRulesTest {
    private VeriApplication app;
    /**
     * Rebuilt before every test, so draft, step and error state never carry over from one test to
     * the next.
     */
    private CreateEventViewModel2 wizard;
    /**
     * Supplies the server and token that takenCode uses to put events on the server.
     */
    private SignedInUser host;

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        host = SignedInUser.signUp("Bo Ray").signIn();
        wizard = new CreateEventViewModel2(app.getComponents(), new DefaultImageHandler(app.getComponents()));
        // Tests look up event types by key, such as "other", so none may start before the event
        // types have a value.
        waitFor(() -> wizard.getEventTypes().getValue() != null);
    }

    /**
     * Runs the details step once and returns the error it set, or null when every check passed.
     */
    private String detailsError(String host, String cohost, String name, String code) {
        // Clears the previous message first, so a stale error from an earlier call can't pass for
        // this call's result.
        wizard.getErrorMessage().setValue(null);
        wizard.confirmEventDetails(host, cohost, name, code);
        return wizard.getErrorMessage().getValue();
    }

    @Test
    public void nameStepChecksRunInOrder() {
        // Marking the code available lets the typed fields alone decide, so each following call
        // breaks one field while all earlier fields stay valid, which pins the order host, cohost,
        // name, code.
        wizard.setCodeAvailable(true);
        // the default type, wedding, needs a cohost
        assertEquals("Please set a host", detailsError("", "Kim", "A & K's Wedding", "ANNKIM"));
        assertEquals("Please set a cohost", detailsError("Ann", "", "A & K's Wedding", "ANNKIM"));
        assertEquals("Please set an event name", detailsError("Ann", "Kim", "", "ANNKIM"));
        // "ANNKI" has five characters and is refused although the code counts as available, so the
        // length rule alone rejects it.
        assertEquals("Invalid event code", detailsError("Ann", "Kim", "A & K's Wedding", "ANNKI"));
        wizard.setCodeAvailable(false);
        // A six-character code is refused once availability is false.
        assertEquals("Invalid event code", detailsError("Ann", "Kim", "A & K's Wedding", "ANNKIM"));
        // "other" needs its own name on the type step
        wizard.confirmEventType(wizard.getEventTypes().getValue().get("other"), "", false);
        // An empty name for the "other" type sets its own message on the type step.
        assertEquals("Please set the event name", wizard.getErrorMessage().getValue());
    }

    @Test
    public void codeNeedsSixCharactersAndMustBeFree() {
        String takenCode = takenCode();
        // A five-character code is refused without a server round trip, so the message is read at
        // once with no wait.
        wizard.checkEventCode("ABCDE");
        assertEquals("Code must be at least 6 characters", wizard.getInviteState().getStatus().getValue().message);

        // A long enough code goes to the server, so the test waits until the loading flag clears
        // before reading the result.
        wizard.checkEventCode(takenCode);
        waitFor(() -> !wizard.getInviteState().getLoading().getValue());
        CodeAvailability taken = wizard.getInviteState().getStatus().getValue();
        assertFalse(taken.available);
        assertFalse(wizard.isCodeAvailable());

        // Prefixing "FREE" gives a code that differs from the one just taken.
        wizard.checkEventCode("FREE" + takenCode);
        waitFor(() -> !wizard.getInviteState().getLoading().getValue());
        assertTrue(wizard.getInviteState().getStatus().getValue().available);
        assertTrue(wizard.isCodeAvailable());
    }

    private String takenCode() {
        // The suffix is nanoTime mod 1,000,000, e.g. 123456789012 gives "TAKEN789012"; the code is
        // always longer than six characters.
        String code = "TAKEN" + System.nanoTime() % 1000000;
        // The code is sent as the event's "hash"; start and end times of 1 and 2 only need to form
        // a valid event.
        host.server.call("POST", "/v2/event", host.token, "{\"name\":\"Taken\",\"type\":\"party\",\"hash\":\"" + code
                + "\",\"time_zone\":\"UTC\",\"start_time\":1,\"end_time\":2}");
        return code;
    }

    @Test
    public void aCodeTakenMeanwhileShowsItsMessageOnCreate() {
        wizard.setEmail("bo@example.com"); // a valid e-mail: the date step creates the event
        wizard.getDraft().host = "Bo Ray";
        wizard.getDraft().name = "Bo's Wedding";
        wizard.getDraft().eventCode = takenCode();
        // Start is one day ahead (86,400,000 ms) and the event lasts one hour, so only the code
        // clash can make creation fail.
        long start = System.currentTimeMillis() + 86400000L;
        wizard.saveEventInfo(start, start + 3600000L, "Etc/UTC");
        waitFor(() -> !wizard.getLoading().getValue());
        assertEquals("This event code is already taken. Please navigate back and try a different one!", wizard.getErrorMessage().getValue());
        // The failed create returns the wizard to the type step.
        assertEquals(CreateEventViewModel2.CreateStep.STEP_TYPE, wizard.getStep());
    }

    @Test
    public void emailMustMatchThePattern() {
        // Each input fails the pattern: empty, no "@", no dot in the domain, a space, a one-letter
        // top-level domain.
        for (String bad : new String[] {"", "ann", "ann@example", "ann lee@example.com", "ann@example.c"}) {
            wizard.submitEmail(bad);
            // Passing the input as the assertion message names the string that wrongly passed.
            assertFalse(bad, wizard.isEmailValid());
            assertEquals("Please enter a valid email", wizard.getErrorMessage().getValue());
        }
        // A dotted local part with a "+" tag and a subdomain is accepted.
        wizard.setEmail("ann.lee+veri@mail.example.com");
        assertTrue(wizard.isEmailValid());
    }

    @Test
    public void datesMustBeInTheFutureInOrderAndAtMostSevenDays() {
        CreateEventViewModel dates = easternDates(); // today + 7 days, 16:00 to 23:00
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 7);

        // With the end picker shown, setSelectedDate changes the end date.
        dates.showEndDatePicker();
        // One day before the start date puts the end before the start.
        Calendar day = (Calendar) start.clone();
        day.add(Calendar.DAY_OF_MONTH, -1);
        dates.setSelectedDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals("End time must be after start time", dates.getErrorMessage().getValue().getContentIfNotHandled());

        day.add(Calendar.DAY_OF_MONTH, 8); // start + 7 days, 23:00
        dates.setSelectedDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals("Events cannot be longer than 7 days", dates.getErrorMessage().getValue().getContentIfNotHandled());
        // Besides the error, the end field shows a hint about the limit.
        assertEquals("7 day maximum", dates.getEndHint().getValue());

        // Switching to the start picker makes the next date set the start, here yesterday.
        dates.showStartDatePicker();
        day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        dates.setSelectedDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The refused save leaves the wizard's draft untouched, so its start time stays 0.
        dates.saveEvent(wizard);
        assertEquals("Start time must be in the future", dates.getErrorMessage().getValue().getContentIfNotHandled());
        assertNotNull(wizard.getDraft());
        assertEquals(0, wizard.getDraft().startTime);
    }

    @Test
    public void savedTimesAreWholeMinutes() {
        CreateEventViewModel dates = easternDates(); // today + 7 days, 16:00 to 23:00
        dates.saveEvent(wizard);
        // 60,000 ms is one minute, so a remainder of 0 means no seconds or milliseconds were
        // saved.
        assertEquals(0, wizard.getDraft().startTime % 60000);
        assertEquals(0, wizard.getDraft().endTime % 60000);
    }

    @Test
    public void createdSubtitleShowsTheDateOfAStartOnThisDayInAnotherYear() {
        wizard.setEmail("bo@example.com"); // a valid e-mail: the date step creates the event
        wizard.getDraft().host = "Bo Ray";
        wizard.getDraft().name = "Bo's Wedding";
        // The nanoTime suffix gives each run a new code, so the create isn't refused as taken.
        wizard.getDraft().eventCode = "BOLATER" + System.nanoTime() % 1000000;
        // Jumps straight to the date step, so saveEventInfo creates the event from the draft
        // filled above.
        wizard.setStep(CreateEventViewModel2.CreateStep.STEP_DATE);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Etc/UTC"));
        int today = start.get(Calendar.DAY_OF_YEAR);
        start.add(Calendar.YEAR, 4); // keeps leap years in step, so the day of year exists
        // Setting the day of year back to today puts the start on today's day and month, four
        // years on.
        start.set(Calendar.DAY_OF_YEAR, today);
        wizard.saveEventInfo(start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, "Etc/UTC");
        waitFor(() -> !wizard.getLoading().getValue());
        assertEquals(CreateEventViewModel2.CreateStep.STEP_CREATED, wizard.getStep());
        // The subtitle must name the start's year, as ", <year> at ", because that year isn't the
        // current one.
        assertTrue(wizard.getSubtitle(), wizard.getSubtitle().contains(", " + start.get(Calendar.YEAR) + " at "));
    }

    /**
     * Sets the app's time zone provider to New York, which the new view model reads through
     * setOptions before "Eastern Time" can be selected; initDefaultStart then fills in the default
     * start and end.
     */
    private CreateEventViewModel easternDates() {
        TimeZoneProvider zones = app.getComponents().getTimeZones();
        zones.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        CreateEventViewModel dates = new CreateEventViewModel();
        dates.setOptions(zones);
        dates.selectOption("Eastern Time");
        dates.initDefaultStart(new CreateEventViewModel2.EventDraft());
        return dates;
    }
}
