/*
 * Holds the date, time and time-zone step of event creation. UI setters change a start and an end
 * DateSelection, then recompute formatted texts, the duration and a save flag, each handed to its
 * own z field for the screen. The select methods emit a DateChange before a picker opens, and
 * setDate reads that last DateChange back to decide whether the picked date belongs to the start
 * or the end. validateAndContinue checks the range in the chosen zone and passes start and end
 * millis plus the zone id to proceed on the second view model.
 */
package com.evlarix.veri.createevent.viewmodel;

import androidx.lifecycle.L;
import androidx.lifecycle.z;

import com.evlarix.veri.Utils;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.misc.TimeZoneSource;
import com.evlarix.veri.viewmodel.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CreateEventViewModel extends L {

    private z<CreateEventViewModel.DateTimeText> dateTimeText = new z<>();
    private z<CreateEventViewModel.EndDisplayState> endDisplay = new z<>();
    private z<CreateEventViewModel.DateChange> dateChange = new z<>();
    private z<Event<DateSelection>> startDateEvent = new z<>();
    private z<Event<DateSelection>> endDateEvent = new z<>();
    private z<TypeSelection> typeSelection = new z<>();
    private z<TypeSelection> typeEvent = new z<>();
    private z<String> durationText = new z<>();
    private z<Boolean> canSave = new z<>();
    private z<Event<String>> errorEvent = new z<>();
    private z<String> endError = new z<>();

    /**
     * Both flags start false and turn true only when the user opens the end pickers; until both
     * are true the save flag stays false and placeholder texts show.
     */
    boolean hasEndDate;
    boolean hasEndTime;
    /**
     * Zone id looked up through TimeZoneSource; toCalendarInTimeZone reads it, so validation and
     * the final millis depend on it.
     */
    String timeZoneId;
    DateSelection startDate = new DateSelection();
    DateSelection endDate = new DateSelection();
    /**
     * "h:mm a" gives text like 4:00 PM; "E, MMM d" gives a short weekday, month and day. Both
     * format in the device's default zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d");

    TimeZoneSource resources;

    public CreateEventViewModel() {
        hasEndDate = false;

        canSave.b(false);
    }

    /**
     * Rounds to the nearest quarter, with remainders above 7 going up: 37 has remainder 7 and
     * gives 30, while 38 has remainder 8 and gives 38 + 15 - 8 = 45.
     */
    private int roundToQuarterHour(int minute) {
        int remainder = minute % 15;

        int newMin = minute;
        if (remainder > 7) {
            newMin += 15;
        }

        return newMin - remainder;
    }

    private void updateSaveState() {
        boolean canSaveValue = hasEndDate && hasEndTime;
        canSave.b(canSaveValue);
    }

    /**
     * Passing the start through a Calendar normalises out-of-range fields first; the end then
     * lands on the start's calendar day at hour 23 with the start's minute.
     */
    private void initEndDate() {
        Calendar startCal = Calendar.getInstance();
        startCal.set(startDate.year, startDate.month, startDate.day, startDate.hour, startDate.minute);

        endDate.year = startCal.get(Calendar.YEAR);
        endDate.month = startCal.get(Calendar.MONTH);
        endDate.day = startCal.get(Calendar.DAY_OF_MONTH);
        endDate.hour = 23;
        endDate.minute = startCal.get(Calendar.MINUTE);

        updateDisplay();
    }

    /**
     * Emits changeType 1 with the end's day, which setDate reads later to send the next picked
     * date to the end.
     */
    private void emitEndDateChange() {
        Calendar cal = Calendar.getInstance();
        cal.set(startDate.year, startDate.month, startDate.day);
        dateChange.b(new DateChange(1, endDate.year, endDate.month, endDate.day));
    }

    private void emitStartDateChange() {
        Calendar cal = Calendar.getInstance();
        dateChange.b(new DateChange(0, startDate.year, startDate.month, startDate.day));
    }

    /**
     * Shows placeholders until the matching flag is set, then refreshes the duration and save
     * flag; most end-side changes go through here.
     */
    private void updateDisplay() {
        Calendar cal = Calendar.getInstance();
        cal.set(endDate.year, endDate.month, endDate.day, endDate.hour, endDate.minute);
        String endDateStr = hasEndDate ? dateFormat.format(cal.getTimeInMillis()) : "Set an Event End";
        String endTimeStr = hasEndTime ? timeFormat.format(cal.getTimeInMillis()) : "Set a time";

        endDisplay.b(new EndDisplayState(endDateStr, endTimeStr));

        updateDurationText();

        updateSaveState();
    }

    /**
     * No duration is sent before an end date is chosen; the span uses device-zone calendars, not
     * the selected zone.
     */
    private void updateDurationText() {
        if (hasEndDate) {
            String duration = Utils.formatTimeSpan(startDate.toCalendar().getTimeInMillis(), endDate.toCalendar().getTimeInMillis());
            durationText.b(duration);
        }
    }

    private void updateStartDisplay() {
        Calendar cal = Calendar.getInstance();
        cal.set(startDate.year, startDate.month, startDate.day, startDate.hour, startDate.minute);
        dateTimeText.b(new DateTimeText(dateFormat.format(cal.getTimeInMillis()), timeFormat.format(cal.getTimeInMillis())));
        updateDurationText();
        updateSaveState();
    }

    /**
     * Checks in order: end after start, start in the future, span at most 7 days (604,800,000 ms);
     * only the first failing rule is reported. endError is cleared first and is set only by the
     * 7-day rule, e.g. an end 8 days after the start. Any failure also records an Error Message
     * Displayed analytics entry.
     */
    private boolean validateDates() {
        Calendar startCal = startDate.toCalendarInTimeZone();
        Calendar endCal = endDate.toCalendarInTimeZone();

        boolean isValid;
        String error = "";

        endError.b("");

        // Equal start and end count as invalid.
        if (endCal.getTimeInMillis() <= startCal.getTimeInMillis()) {
            error = "End time must be after start time";
            isValid = false;
        }
        else if (startCal.getTimeInMillis() < System.currentTimeMillis()) {
            error = "Start time must be in the future";
            isValid = false;
        }
        else if (endCal.getTimeInMillis() - startCal.getTimeInMillis() > TimeUnit.DAYS.toMillis(7)) {
            endError.b("7 day maximum");
            error = "Events cannot be longer than 7 days";
            isValid = false;
        }
        else {
            isValid = true;
        }

        if (!isValid) {
            errorEvent.b(new Event<>(error));
            TrackedEvent.Builder builder = new TrackedEvent.Builder();
            builder.setEventName("Error Message Displayed");
            builder.putProperty("message", error);
            builder.putProperty("errorSource", "create event end date");
            Analytics2.track(builder.build());
        }

        return isValid;
    }

    public void setEndTime(int hour, int minutes) {
        endDate.hour = hour;
        endDate.minute = roundToQuarterHour(minutes);

        updateDisplay();
    }

    /**
     * Routes by the last emitted DateChange: type 0 edits the start, resets the end through
     * initEndDate and clears endError; anything else edits the end and validates. One of the
     * select methods must have run first, so that dateChange holds a value.
     */
    public void setDate(int year, int month, int day) {
        if (dateChange.a().changeType == 0) {
            startDate.year = year;
            startDate.month = month;
            startDate.day = day;

            updateStartDisplay();

            // Changing the start replaces any end the user picked with the start's day at hour 23.
            initEndDate();
            endError.b("");
        }
        else {
            endDate.year = year;
            endDate.month = month;
            endDate.day = day;

            validateDates();
            updateDisplay();
        }
    }

    /**
     * The default start is seven days from now at 16:00, and initEndDate puts the end on that same
     * day at 23:00; then the start texts and a type-0 DateChange are emitted.
     */
    public void setDefaultDates(CreateEventViewModel2.EventDraft draft) {
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_MONTH, 7);
        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 0);

        startDate.year = cal.get(Calendar.YEAR);
        startDate.month = cal.get(Calendar.MONTH);
        startDate.day = cal.get(Calendar.DAY_OF_MONTH);
        startDate.hour = cal.get(Calendar.HOUR_OF_DAY);
        startDate.minute = cal.get(Calendar.MINUTE);

        initEndDate();

        updateStartDisplay();
        emitStartDateChange();
    }

    /**
     * Only a valid range goes on; an invalid one stops here, with the error already sent by
     * validateDates. The millis come from the selected zone, so the same wall-clock time gives
     * different instants for different zones.
     */
    public void validateAndContinue(CreateEventViewModel2 callback) {
        if (validateDates()) {
            callback.proceed(startDate.toCalendarInTimeZone().getTimeInMillis(), endDate.toCalendarInTimeZone().getTimeInMillis(), timeZoneId);
        }
    }

    /**
     * Besides storing the source, emits a first type selection flagged as Other, using the
     * source's partial index.
     */
    public void setResources(TimeZoneSource resources) {
        this.resources = resources;

        TypeSelection typeSelection = new TypeSelection();
        typeSelection.isOther = true;
        typeSelection.typeIndex = resources.getPartialIndex();
        typeEvent.b(typeSelection);
    }

    public void setTimeZone(String timeZoneStr) {
        timeZoneId = resources.getZoneId(timeZoneStr);
    }

    /**
     * "Other" (any case) sends isOther with the source's selected index and keeps the current
     * zone; any other string sends isOther false and looks up its zone id from the source.
     */
    public void selectEventType(String type) {
        if (type.equalsIgnoreCase("Other")) {
            TypeSelection typeSelection = new TypeSelection();
            typeSelection.isOther = true;
            typeSelection.typeIndex = resources.getSelectedIndex();
            this.typeSelection.b(typeSelection);
        }
        else {
            TypeSelection typeSelection = new TypeSelection();
            typeSelection.isOther = false;
            this.typeSelection.b(typeSelection);

            timeZoneId = resources.getZoneId(type);
        }

    }

    public void setStartTime(int hour, int minute) {
        startDate.hour = hour;
        startDate.minute = roundToQuarterHour(minute);

        updateStartDisplay();
    }

    /**
     * The first call marks the end date as set and refreshes the display; every call emits a
     * type-1 DateChange so the next setDate edits the end.
     */
    public void selectEndDate() {
        if (!hasEndDate) {
            hasEndDate = true;
            updateDisplay();
        }
        emitEndDateChange();
    }

    /**
     * Marks the end time as set without refreshing the display; the end texts change at the next
     * updateDisplay, e.g. from setEndTime.
     */
    public void selectEndTime() {
        emitEndDateChange();

        if (!hasEndTime) {
            hasEndTime = true;
        }
        endDateEvent.b(new Event<>(endDate));
    }

    public void selectStartDate() {
        emitStartDateChange();
    }

    /**
     * Emits a type-0 DateChange first, so a date picked next is applied to the start.
     */
    public void selectStartTime() {
        emitStartDateChange();
        startDateEvent.b(new Event<>(startDate));
    }

    public z<TypeSelection> getTypeSelection() {
        return typeSelection;
    }

    public z<Boolean> getCanSave() {
        return canSave;
    }

    public z<EndDisplayState> getEndDisplay() {
        return endDisplay;
    }

    public z<String> getEndError() {
        return endError;
    }

    public z<DateChange> getDateChange() {
        return dateChange;
    }

    public z<String> getDurationText() {
        return durationText;
    }

    public z<Event<DateSelection>> getEndDateEvent() {
        return endDateEvent;
    }

    public z<Event<DateSelection>> getStartDateEvent() {
        return startDateEvent;
    }

    public z<DateTimeText> getDateTimeText() {
        return dateTimeText;
    }

    public z<TypeSelection> getTypeEvent() {
        return typeEvent;
    }

    public z<Event<String>> getErrorEvent() {
        return errorEvent;
    }

    public class DateTimeText {
        public String dateText;
        public String timeText;

        public DateTimeText(String dateText, String timeText) {
            this.dateText = dateText;
            this.timeText = timeText;
        }
    }


    /**
     * Copies hasEndDate and hasEndTime when built, so each state records the flags as they were at
     * that moment.
     */
    public class EndDisplayState {
        public String endDateText;
        public String endTimeText;
        public boolean endDateSet;
        public boolean endTimeSet;

        public EndDisplayState(String endDateText, String endTimeText) {
            this.endDateText = endDateText;
            this.endTimeText = endTimeText;

            this.endDateSet = hasEndDate;
            this.endTimeSet = hasEndTime;
        }
    }

    /**
     * Only year, month and day are set on a fresh Calendar, so timeMillis keeps the current time
     * of day in the device zone.
     */
    public class DateChange {
        // 0 for the start date, 1 for the end date
        public int changeType;
        public long timeMillis;

        public DateChange(int changeType, int year, int month, int day) {
            this.changeType = changeType;

            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            this.timeMillis = cal.getTimeInMillis();
        }
    }

    public class DateSelection {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;

        public Calendar toCalendar() {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, hour, minute);
            return cal;
        }

        /**
         * Reads the outer timeZoneId; both conversions keep the current seconds and milliseconds,
         * since only fields down to the minute are set.
         */
        public Calendar toCalendarInTimeZone() {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            cal.set(year, month, day, hour, minute);
            return cal;
        }
    }

    public class TypeSelection {
        public int typeIndex;
        public boolean isOther;
    }
}
