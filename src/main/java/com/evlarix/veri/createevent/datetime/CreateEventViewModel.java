/*
 * Holds the start, end and time-zone choices for a new event and turns them into LiveData that a
 * date/time form observes. Public methods receive user input (picker results, dropdown picks),
 * write it into two mutable DateTimeFields, then refresh labels, duration text and the create
 * flag. A date picker result is routed to start or end by the type of the last PickerRequest, so a
 * show…DatePicker call must come before setSelectedDate. On save, the fields are checked and
 * converted to epoch millis in the chosen zone before being passed to CreateEventViewModel2.
 */
package com.evlarix.veri.createevent.datetime;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.misc.TimeZoneProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CreateEventViewModel extends ViewModel {
    private MutableLiveData<DateTimeText> startLabels = new MutableLiveData<>();
    private MutableLiveData<PickerState> endPickerState = new MutableLiveData<>();
    private MutableLiveData<PickerRequest> pickerRequests = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<DateTimeFields>> startTimeChanges = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<DateTimeFields>> endTimeChanges = new MutableLiveData<>();

    /**
     * Both carry a SelectionItem: dropdownSelection is emitted by selectOption, customSelection by
     * setOptions.
     */
    private MutableLiveData<SelectionItem> dropdownSelection = new MutableLiveData<>();
    private MutableLiveData<SelectionItem> customSelection = new MutableLiveData<>();

    private MutableLiveData<String> durationText = new MutableLiveData<>();
    private MutableLiveData<Boolean> canCreate = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> errorMessage = new MutableLiveData<>();

    private MutableLiveData<String> endHint = new MutableLiveData<>();

    /**
     * Start and end as raw calendar fields, month 0-based as in Calendar; every label, duration
     * and validation result is computed from these two objects.
     */
    DateTimeFields startTime = new DateTimeFields();
    DateTimeFields endTime = new DateTimeFields();

    /**
     * Both formatters use the default locale and time zone, so labels show wall-clock fields
     * regardless of timeZoneId.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d");

    /**
     * Until these flags are set, the end labels show placeholder text and canCreate stays false.
     */
    boolean endDateSelected = false;
    boolean timeSelected;

    String timeZoneId;
    TimeZoneProvider formOptions;

    public CreateEventViewModel() {
        // Seeds canCreate so observers get false before any selection is made.
        canCreate.setValue(false);
    }

    private int roundToQuarterHour(int minute) {
        // Rounds to the nearest quarter: 22 has remainder 7, so it drops to 15; 23 has remainder
        // 8, becomes 38, then 30; 53 becomes 60, which the lenient Calendar used for labels
        // carries into the next hour.
        if(minute % 15 > 7) {
            minute += 15;
        }
        minute = minute - (minute % 15);

        return minute;
    }

    private void resetEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(startTime.year, startTime.month, startTime.day, startTime.hour,
                startTime.minute);
        endTime.year = calendar.get(Calendar.YEAR);
        endTime.month = calendar.get(Calendar.MONTH);
        endTime.day = calendar.get(Calendar.DAY_OF_MONTH);
        // The end keeps the start's date and minute but is placed at 23 o'clock, e.g. a start at
        // 16:00 gives an end at 23:00 the same day.
        endTime.hour = 23;
        endTime.minute = calendar.get(Calendar.MINUTE);

        updateEndLabels();
    }

    private void updateValidity() {
        boolean valid = endDateSelected && timeSelected;
        canCreate.setValue(valid);
    }

    private boolean validateTimes() {
        boolean valid = false;
        String message = "";
        // Validation uses the selected zone with seconds and millis cleared, so comparisons depend
        // only on the chosen fields.
        Calendar start = startTime.toCalendarInZone();
        Calendar end = endTime.toCalendarInZone();
        // The hint is cleared first so it shows only when this run hits the seven-day rule.
        endHint.setValue("");
        // Checks run in order and only the first failure is reported: an end at or before the
        // start wins over a start in the past, which wins over the length limit.
        if (end.getTimeInMillis() <= start.getTimeInMillis()) {
            valid = false;
            message = "End time must be after start time";
        } else if (start.getTimeInMillis() < System.currentTimeMillis()) {
            valid = false;
            message = "Start time must be in the future";
        } else {
            long diff = end.getTimeInMillis() - start.getTimeInMillis();
            long sevenDays = TimeUnit.DAYS.toMillis(7);
            // Exactly seven days passes; e.g. a start at 16:00 and an end eight days later at
            // 16:00 gives a diff over 7 days and fails with the hint set.
            if (diff > sevenDays) {
                endHint.setValue("7 day maximum");
                valid = false;
                message = "Events cannot be longer than 7 days";
            } else {
                valid = true;
            }
        }

        // Each failure both posts a one-message Event for the UI and sends an analytics event with
        // the same text.
        if (!valid) {
            errorMessage.setValue(new com.evlarix.veri.viewmodel.Event<String>(message));
            Analytics.track(new AnalyticsEvent.Builder()
                    .setEventName("Error Message Displayed")
                    .addProperty("message", message)
                    .addProperty("errorSource", "create event end date")
                    .build());
        }

        return valid;
    }

    private void updateDuration() {
        // No duration is shown until an end date has been chosen.
        if (endDateSelected) {
            Calendar start = startTime.toCalendar();
            Calendar end = endTime.toCalendar();
            String duration = AppUtils.formatLongDuration(start.getTimeInMillis(), end.getTimeInMillis());
            durationText.setValue(duration);
        }
    }

    private void updateStartLabels() {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(startTime.year, startTime.month, startTime.day, startTime.hour, startTime.minute);
        DateTimeText text = new DateTimeText(dateFormat.format(startCalendar.getTimeInMillis()),
                timeFormat.format(startCalendar.getTimeInMillis()));
        startLabels.setValue(text);

        // Every label refresh also recomputes duration and the create flag, so callers only need
        // to update the fields and call this.
        updateDuration();
        updateValidity();
    }

    private void updateEndLabels() {
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(endTime.year, endTime.month, endTime.day, endTime.hour, endTime.minute);
        // Placeholders replace the formatted text until the matching flag is set.
        String dateText = endDateSelected ? dateFormat.format(endCalendar.getTimeInMillis()) : "Set an Event End";
        String timeText = timeSelected ? timeFormat.format(endCalendar.getTimeInMillis()) : "Set a time";
        PickerState text = new PickerState(dateText, timeText);
        endPickerState.setValue(text);

        updateDuration();
        updateValidity();
    }

    private void requestStartDatePicker() {
        Calendar.getInstance();
        // Type 0 marks this request as the start picker; setSelectedDate later reads this type.
        PickerRequest request = new PickerRequest(0, startTime.year, startTime.month, startTime.day);
        pickerRequests.setValue(request);
    }

    private void requestEndDatePicker() {
        Calendar now = Calendar.getInstance();
        now.set(startTime.year, startTime.month, startTime.day);

        // Type 1 routes the next setSelectedDate result into the end fields.
        PickerRequest request = new PickerRequest(1, endTime.year, endTime.month, endTime.day);
        pickerRequests.setValue(request);
    }

    public void setEndTime(int hour, int minute) {
        endTime.hour = hour;
        endTime.minute = roundToQuarterHour(minute);
        updateEndLabels();
    }

    public void setSelectedDate(int year, int month, int day) {
        // Requires that a picker request has already been posted; the type of the latest request
        // decides which fields receive the date.
        if (pickerRequests.getValue().pickerType == 0) {
            startTime.year = year;
            startTime.month = month;
            startTime.day = day;
            updateStartLabels();
            // Changing the start date moves the end back to the start's date at 23 o'clock, and
            // the stale seven-day hint is cleared.
            resetEndTime();

            endHint.setValue("");
        } else {
            endTime.year = year;
            endTime.month = month;
            endTime.day = day;
            // Only the end-date path validates here, so errors appear as soon as a bad end date is
            // picked.
            validateTimes();
            updateEndLabels();
        }
    }

    public void initDefaultStart(CreateEventViewModel2.EventDraft draft) {
        // The default start is seven days from now at 16:00, taking the date after the day is
        // added.
        Calendar defaultStart = Calendar.getInstance();
        defaultStart.add(Calendar.DAY_OF_MONTH, 7);
        defaultStart.set(Calendar.HOUR_OF_DAY, 16);
        defaultStart.set(Calendar.MINUTE, 0);
        startTime.year = defaultStart.get(Calendar.YEAR);
        startTime.month = defaultStart.get(Calendar.MONTH);
        startTime.day = defaultStart.get(Calendar.DAY_OF_MONTH);
        startTime.hour = defaultStart.get(Calendar.HOUR_OF_DAY);
        startTime.minute = defaultStart.get(Calendar.MINUTE);

        // The end is derived before start labels are published, and the start picker request is
        // posted last so a following setSelectedDate goes to the start.
        resetEndTime();
        updateStartLabels();
        requestStartDatePicker();
    }

    public void saveEvent(CreateEventViewModel2 viewModel) {
        // Values reach the other ViewModel only when validation passes; otherwise validateTimes
        // has already posted the error.
        boolean valid = validateTimes();
        if (valid) {
            long startMillis = startTime.toCalendarInZone().getTimeInMillis();
            long endMillis = endTime.toCalendarInZone().getTimeInMillis();
            viewModel.saveEventInfo(startMillis, endMillis, timeZoneId);
        }
    }

    public void setOptions(TimeZoneProvider formOptions) {
        this.formOptions = formOptions;
        // Emits the provider's partial index as a selected item for the custom selector.
        SelectionItem current = new SelectionItem();
        current.selected = true;
        current.value = formOptions.getPartialIndex();
        customSelection.setValue(current);
    }

    public void selectOption(String option) {
        // "Other" (any case) opens the custom selector at the provider's selected index and leaves
        // timeZoneId unchanged; any other option hides it and resolves its zone id.
        if (option.equalsIgnoreCase("Other")) {
            SelectionItem current = new SelectionItem();
            current.selected = true;
            current.value = formOptions.getSelectedIndex();
            dropdownSelection.setValue(current);
        } else {
            SelectionItem current = new SelectionItem();
            current.selected = false;
            dropdownSelection.setValue(current);
            timeZoneId = formOptions.getZoneId(option);
        }

    }

    public void showStartTimePicker() {
        requestStartDatePicker();
        // The picker receives the live startTime object wrapped in an Event, not a copy.
        startTimeChanges.setValue(new com.evlarix.veri.viewmodel.Event<>(startTime));
    }

    public void setStartTime(int hourOfDay, int minute) {
        startTime.hour = hourOfDay;
        startTime.minute = roundToQuarterHour(minute);
        updateStartLabels();
    }

    public void setTimeZone(String option) {
        timeZoneId = formOptions.getZoneId(option);
    }

    public void showEndTimePicker() {
        requestEndDatePicker();

        // The flag is set before the picker opens; end labels pick it up on the next
        // updateEndLabels call.
        if (!timeSelected) {
            timeSelected = true;
        }

        endTimeChanges.setValue(new com.evlarix.veri.viewmodel.Event<>(endTime));
    }

    public void showStartDatePicker() {
        requestStartDatePicker();
    }

    public void showEndDatePicker() {
        // The first call flips the flag and refreshes once so the placeholder date is replaced
        // right away.
        if (!endDateSelected) {
            endDateSelected = true;
            updateEndLabels();
        }
        requestEndDatePicker();
    }

    public MutableLiveData<PickerRequest> getPickerRequests() {
        return pickerRequests;
    }

    public MutableLiveData<PickerState> getEndPickerState() {
        return endPickerState;
    }

    public MutableLiveData<DateTimeText> getStartLabels() {
        return startLabels;
    }

    public MutableLiveData<SelectionItem> getDropdownSelection() {
        return dropdownSelection;
    }

    public MutableLiveData<SelectionItem> getCustomSelection() {
        return customSelection;
    }

    public MutableLiveData<String> getDurationText() {
        return durationText;
    }

    public MutableLiveData<Boolean> getCanCreate() {
        return canCreate;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getErrorMessage() {
        return errorMessage;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<DateTimeFields>> getStartTimeChanges() {
        return startTimeChanges;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<DateTimeFields>> getEndTimeChanges() {
        return endTimeChanges;
    }

    public MutableLiveData<String> getEndHint() {
        return endHint;
    }

    public class DateTimeText {
        public String dateText;
        public String timeText;

        public DateTimeText(String dateText, String timeText) {
            this.dateText = dateText;
            this.timeText = timeText;
        }
    }

    public class PickerState {
        public String dateText;
        public String timeText;
        /**
         * Field initializers snapshot the outer flags when the object is built, so a posted state
         * does not follow later flag changes.
         */
        public boolean endDateSelectedState = endDateSelected;
        public boolean timeSelectedState = timeSelected;

        public PickerState(String dateText, String timeText) {
            this.dateText = dateText;
            this.timeText = timeText;
        }
    }

    public class PickerRequest {
        // 0 for the start date picker, 1 for the end date picker
        public int pickerType;
        /**
         * Millis for the requested date; set(year, month, day) keeps the current time of day from
         * getInstance.
         */
        public long timeInMillis;

        public PickerRequest(int pickerType, int year, int month, int day) {
            this.pickerType = pickerType;
            Calendar minimumDate = Calendar.getInstance();
            minimumDate.set(year, month, day);
            timeInMillis = minimumDate.getTimeInMillis();
        }
    }

    /**
     * An inner class, so toCalendarInZone reads the enclosing timeZoneId at call time.
     */
    public class DateTimeFields {
        public int minute;
        public int hour;
        public int day;
        public int month;
        public int year;

        public DateTimeFields() {
        }

        public Calendar toCalendar() {
            // Uses the device zone and keeps the current seconds and millis, unlike
            // toCalendarInZone.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute);
            return calendar;
        }

        public Calendar toCalendarInZone() {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            calendar.set(year, month, day, hour, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }
    }

    /**
     * value is an index from TimeZoneProvider; it is left at 0 when selected is false.
     */
    public class SelectionItem {
        public boolean selected;
        public int value;
    }
}
