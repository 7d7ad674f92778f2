/*
 * Tests EditEventViewModel's rules directly, without its activity: start changes are refused once
 * an event has begun, the end must follow the start within seven days, the event code must be six
 * to forty characters and free, and the end picker stops seven days after the start. form() turns
 * a server event from EditEventActivityTest.createEvent into an Event with Gson, builds the model
 * and waits for its form state. An observer copies every message into the shared list, and
 * lastMessage waits for and removes the newest one, so each assertion reads what its own step
 * produced.
 */
package com.evlarix.veri.eventsettings;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlarix.veri.PlatformUtilsImpl;
import com.evlarix.veri.SignedInUser;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.eventsettings.edit.EditEventViewModel;
import com.evlarix.veri.model.Event;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditEventRulesTest {
    private VeriApplication app;
    private SignedInUser host;
    /**
     * Filled by the observer that form registers; lastMessage removes entries, so an empty list
     * means no message has come since the last read.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        host = SignedInUser.signUp("Di Fox").signIn();
    }

    private EditEventViewModel form(JsonObject event) {
        EditEventViewModel vm = new EditEventViewModel(app.getComponents(), new Gson().fromJson(event, Event.class), new PlatformUtilsImpl(app));
        // observeForever needs no lifecycle owner, which a model built outside an activity doesn't
        // have.
        vm.getMessages().observeForever(m -> messages.add(m.getContentIfNotHandled()));
        waitFor(() -> vm.getFormState().getValue() != null);
        return vm;
    }

    private String lastMessage() {
        waitFor(() -> !messages.isEmpty());
        return messages.remove(messages.size() - 1);
    }

    @Test
    public void startEditsAreRefusedOnceTheEventHasStarted() {
        // The event began an hour ago and ends in an hour, so it is already running.
        EditEventViewModel vm = form(EditEventActivityTest.createEvent(host, "DILIVE" + System.nanoTime() % 100000, -3600, 3600));
        String refused = "Sorry! You can't change the start time of an event that has already begun.";
        vm.openStartDatePicker();
        assertEquals(refused, lastMessage());
        vm.openStartTimePicker();
        assertEquals(refused, lastMessage());
        // Neither picker was opened, so both picker events stay null.
        assertEquals(null, vm.getDatePickerEvent().getValue());
        assertEquals(null, vm.getTimePickerEvent().getValue());
    }

    @Test
    public void endMustFollowStartWithinSevenDays() {
        EditEventViewModel vm = form(EditEventActivityTest.createEvent(host, "DISOON" + System.nanoTime() % 100000, 2 * 86400, 2 * 86400 + 3600));
        EditEventViewModel.DateTimeSelection start = vm.getFormState().getValue().start;
        // One day before the start day puts the end before the start.
        vm.onEndDateChanged(start.year, start.month, start.day - 1);
        vm.onSaveClicked();
        assertEquals("End time must be after start time", lastMessage());
        // Eight days after the start day is beyond the seven-day limit.
        vm.onEndDateChanged(start.year, start.month, start.day + 8);
        vm.onSaveClicked();
        assertEquals("Event can't be longer than 7 days", lastMessage());
    }

    @Test
    public void codeNeedsSixToFortyFreeCharacters() {
        String taken = "DITAKEN" + System.nanoTime() % 100000;
        EditEventActivityTest.createEvent(host, taken, 86400, 2 * 86400);
        // The edited event keeps a lower-case code, which the form shows upper-cased after a
        // refusal.
        String old = "diold" + System.nanoTime() % 100000;
        EditEventViewModel vm = form(EditEventActivityTest.createEvent(host, old, 86400, 2 * 86400));

        vm.checkEventCode("ABCDE");
        assertEquals("Your event code must be at least 6 characters. Please try again", lastMessage());
        // After a refused code the field is set back to the event's current code.
        assertEquals(old.toUpperCase(), vm.getCodeError().getValue().getContentIfNotHandled());
        // The string is 41 characters ("A", nine digits, thirty digits, "X"), one over the limit.
        vm.checkEventCode("A234567890123456789012345678901234567890X");
        assertEquals("Your event code must be less than 41 characters. Please try again.", lastMessage());
        vm.checkEventCode(taken);
        assertEquals("Sorry! That event code is already taken. Please try again.", lastMessage());
        assertEquals(old.toUpperCase(), vm.getCodeError().getValue().getContentIfNotHandled());

        // A valid free code raises no message, marks the form changed and becomes the form's hash
        // as typed.
        vm.checkEventCode("A23456");
        waitFor(() -> Boolean.TRUE.equals(vm.getHasChanges().getValue()));
        assertEquals("A23456", vm.getFormState().getValue().hash);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void endPickerStopsExactlySevenDaysAfterTheStart() {
        JsonObject event = EditEventActivityTest.createEvent(host, "DIWEEK" + System.nanoTime() % 100000, 2 * 86400, 2 * 86400 + 3600);
        EditEventViewModel vm = form(event);
        vm.openEndDatePicker();
        // Dividing seconds by 60 drops the seconds, e.g. 1000000123 s gives 16666668 minutes, or
        // 1,000,000,080,000 ms.
        long start = event.get("start_time").getAsLong() / 60 * 60000; // the form keeps whole minutes
        // The maximum is the whole-minute start plus 7 × 86,400,000 ms.
        assertEquals(start + 7 * 86400000L, vm.getDatePickerEvent().getValue().getContentIfNotHandled().maxDate);
    }
}
