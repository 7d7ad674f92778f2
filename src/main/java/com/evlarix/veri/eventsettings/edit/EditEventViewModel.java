/*
 * Backs a screen that edits an existing event: it loads the event types, fills one shared form
 * state from the event, applies the view's input to that state, and checks and submits the edit.
 * The constructor points the time-zone provider at the event's zone, then fetches the event types;
 * on success it publishes the type list, the zone lists and the phase flags, then calls
 * populateForm. Input handlers change the shared formState in place, republish it through
 * formStateLive and raise hasChanges. Picker openers send one-shot events that carry the current
 * values. Saving runs isFormValid and then submitEvent. Handlers that read eventTypes or
 * formState.eventType depend on the type load having succeeded first.
 */
package com.evlarix.veri.eventsettings.edit;

import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.PlatformUtils;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.EventTypesResponse;
import com.evlarix.veri.api.model.EditEventRequest;
import com.evlarix.veri.misc.ResultListener;
import com.evlarix.veri.misc.TimeZoneProvider;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.EventType;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.viewmodel.BaseViewModel;
import com.evlarix.veri.viewmodel.ListItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EditEventViewModel extends BaseViewModel {

    /**
     * Log tag used only by checkEventCode.
     */
    String TAG = "EditEventSettingsViewModel";
    /**
     * Type key to type, as returned by the data repository; null until the load succeeds.
     */
    Map<String, EventType> eventTypes;

    /**
     * Both patterns are built into formatters once in the constructor; every DateTimeSelection
     * shares them and resets their zone on each call.
     */
    String dateFormatPattern = "MMM d, yyyy";
    String timeFormatPattern = "h:mm a";

    /**
     * The event as it was loaded; it is the baseline for change checks and for the started, live
     * and ended checks.
     */
    protected Event event;

    /**
     * A single instance for the screen's life; formStateLive republishes this same object, so
     * observers see the current mutated fields rather than snapshots.
     */
    EventFormState formState = new EventFormState();

    private MutableLiveData<List<ListItem>> listItems = new MutableLiveData<>();
    private MutableLiveData<EventFormState> formStateLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasChanges = new MutableLiveData<>();
    /**
     * Carries the code the view should put back after a rejected code entry.
     */
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> codeError = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<DatePickerState>> datePickerEvent = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<TimePickerState>> timePickerEvent = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> confirmExit = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> exit = new MutableLiveData<>();
    private MutableLiveData<List<String>> zoneNames = new MutableLiveData<>();
    private MutableLiveData<List<String>> displayNames = new MutableLiveData<>();
    /**
     * upcoming and notYetEnded are set once, after the type load, from the original event rather
     * than from the form.
     */
    private MutableLiveData<Boolean> upcoming = new MutableLiveData<>();
    private MutableLiveData<Boolean> notYetEnded = new MutableLiveData<>();
    /**
     * Carries the saved event returned by a successful submit.
     */
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Event>> eventResult = new MutableLiveData<>();

    /**
     * Keeps the selected indices in the partial and full zone lists, which populateForm and the
     * zone handlers read.
     */
    TimeZoneProvider timeZoneProvider;

    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    PlatformUtils veriUtils;
    public String eventName;
    /**
     * The loading flag stays true until the event-type request reports success or error.
     */
    public EditEventViewModel(AppComponents appComponents, Event event, PlatformUtils veriUtils) {
        super(appComponents);
        this.event = event;
        this.veriUtils = veriUtils;
        timeZoneProvider = appComponents.getTimeZones();
        eventName = event.name;
        // Must run before the type load completes, because populateForm reads the provider's
        // indices, which should reflect the event's zone.
        timeZoneProvider.setTimeZone(TimeZone.getTimeZone(event.timeZone));
        dateFormat = new SimpleDateFormat(dateFormatPattern);
        timeFormat = new SimpleDateFormat(timeFormatPattern);
        getLoading().setValue(true);

        appComponents.getDataRepo().getEventTypes(new Callback<EventTypesResponse>() {
            @Override
            public void onSuccess(EventTypesResponse data, Object... params) {
                getLoading().setValue(false);
                eventTypes = data.eventTypes;
                // Each type goes into the slot given by its position, so the list order follows
                // position rather than map order. For example, positions 2, 0, 1 end up ordered 0,
                // 1, 2. Positions must be distinct and in 0..size-1.
                ListItem[] items = new ListItem[eventTypes.size()];
                for (String key : eventTypes.keySet()) {
                    EventType e = eventTypes.get(key);
                    items[e.position] = new ListItem(e, key);
                }
                upcoming.setValue(AppUtils.isUpcoming(event));
                notYetEnded.setValue(AppUtils.isNotYetEnded(event));
                listItems.setValue(Arrays.asList(items));
                zoneNames.setValue(timeZoneProvider.getZoneNames());
                displayNames.setValue(timeZoneProvider.getDisplayNames());
                // Reset before populateForm, which fills the form without touching hasChanges, so
                // a freshly loaded form reads as unchanged.
                hasChanges.setValue(false);
                populateForm(event);
            }

            @Override
            public void onError(String error) {
                getLoading().setValue(false);
                postMessage("Error loading event types: " + error);
                // The form can't be filled without types, so the screen is told to close.
                exit.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
            }
        });

    }


    /**
     * Every date or time pick goes through here, so hasChanges becomes true even when the picked
     * value equals the original.
     */
    private void refreshFormState() {
        formState.duration = formatDuration();
        formStateLive.setValue(formState);
        hasChanges.setValue(true);
    }

    /**
     * The checks run in this order and the first failure decides the single message posted. Times
     * are read as wall-clock fields in the form's current zone.
     */
    private boolean isFormValid() {
        boolean isValid = true;
        String message = "";
        long startTime = formState.start.toCalendar(formState.timeZone).getTimeInMillis();
        long endTime = formState.end.toCalendar(formState.timeZone).getTimeInMillis();

        // The start must be in the future only while the original event is still upcoming.
        if (AppUtils.isUpcoming(event) && startTime <= System.currentTimeMillis()) {
            message = "Start time must be later than current time";
            isValid = false;

        } else if (startTime < endTime - TimeUnit.DAYS.toMillis(7)) {
            message = "Event can't be longer than 7 days";
            isValid = false;

        } else if (endTime <= startTime) {
            message = "End time must be after start time";
            isValid = false;

        } else if (formState.name.trim().isEmpty()) {
            message = "Event must have a name!";
            isValid = false;

        } else if (formState.hostName.trim().isEmpty()) {
            message = "Please enter a host name";
            isValid = false;

        } else if (formState.eventType.cohostMode == 1 && formState.cohostName.trim().isEmpty()) {
            message = "Please enter a cohost name";
            isValid = false;
        }

        if (!isValid) {
        postMessage(message);
        }

        return isValid;
    }

    /**
     * Times are sent in seconds, which matches populateForm multiplying the stored values by 1000.
     */
    private void submitEvent() {
        String timeZone = formState.timeZone;
        String type = formState.eventType.name;
        // A type named "other" in any case is replaced by the user's own text.
        if (formState.eventType.name.toLowerCase().equals("other")) {
            type = formState.otherType.trim();
        }
        long endTime = formState.end.toCalendar(formState.timeZone).getTimeInMillis() / 1000;
        // A live event keeps its stored start time, whatever the form holds.
        long startTime = AppUtils.isLive(event) ? event.startTime :
                formState.start.toCalendar(formState.timeZone).getTimeInMillis() / 1000;

        // The host always comes first; the cohost is added only when it is not blank.
        List<String> hostNames = new ArrayList<>();
        hostNames.add(formState.hostName.trim());
        if (!formState.cohostName.trim().isEmpty()) {
            hostNames.add(formState.cohostName.trim());
        }

        getLoading().setValue(true);

        // The code is trimmed and lowercased only here, at send time. On success the first result
        // argument is the saved Event; on failure it is the error text.
        new EditEventRequest.Builder(event)
                .setTimeZone(timeZone)
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setHash(formState.hash.trim().toLowerCase())
                .setType(type)
                .setHostNames(hostNames)
                .setName(formState.name.trim())
                .setPhoto(formState.photo)
                .submit(appContext.getStorage(), appContext.getDataRepo(), new ResultListener() {
                    @Override
                    public void onResult(Object... args) {
                        getLoading().setValue(false);
                        Event e = (Event) args[0];
                        eventResult.setValue(new com.evlarix.veri.viewmodel.Event<>(e));
                        // Cleared so that a later requestExit leaves without asking for
                        // confirmation.
                        hasChanges.setValue(false);
                        postMessage("Event Saved!");
                        // After a save, a share session is scheduled for the returned event and
                        // the shared events list is reloaded.
                        veriUtils.scheduleShareSession(e, appContext.getUserRepo());
                        EventsRepository.getInstance().getEvents();
                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object... args) {
                        getLoading().setValue(false);
                        String message = (String) args[0];
                        postMessage("Error saving event: " + message);
                    }
                });
    }


    /**
     * Splits the stored seconds into wall-clock fields in the event's own zone. It does not set
     * isOther, showCohost or cohostLabel; only onEventTypeSelected sets those.
     */
    private void populateForm(Event event) {
        formState.start.setFromMillis(event.startTime * 1000L, event.timeZone);
        formState.end.setFromMillis(event.endTime * 1000L, event.timeZone);
        formState.name = event.name;
        // A type missing from the map falls back to the "other" key, so the map must contain
        // "other". otherType below keeps the raw stored type either way.
        String key = eventTypes.containsKey(event.type) ? event.type : "other";
        formState.eventType = eventTypes.get(key);
        formState.otherType = event.type;
        formState.hostName = event.getHostName();
        formState.cohostName = event.getCohostName();
        formState.hash = event.hash;
        formState.imageUrl = AppUtils.getEventImageUrl(event.id, event.updatedAt);
        formState.ended = AppUtils.hasEnded(event);
        formState.live = AppUtils.isLive(event);
        formState.startDate = formState.start.formatDate(event.timeZone);
        formState.endDate = formState.end.formatDate(event.timeZone);
        formState.startTime = formState.start.formatTime(event.timeZone);
        formState.endTime = formState.end.formatTime(event.timeZone);
        formState.timeZone = event.timeZone;
        formState.duration = formatDuration();
        // Read from the provider, which the constructor set to the event's zone.
        formState.partialIndex = timeZoneProvider.getPartialIndex();
        formState.selectedIndex = timeZoneProvider.getSelectedIndex();
        formState.otherTimeZoneSelected = timeZoneProvider.isOtherIndex(formState.partialIndex);
        formStateLive.setValue(formState);
    }

    /**
     * Remainders of 8 to 14 round up and 0 to 7 round down: 37 gives 30 and 38 gives 45. 53 gives
     * 60, which the lenient Calendar.set later carries into the next hour.
     */
    private int roundToNearest15(int minute) {
        int remainder = minute % 15;
        if (remainder > 7) {
            minute += 15;
        }
        return minute - remainder;
    }

    /**
     * Both ends are converted in the form's current zone, so the result is the span in wall-clock
     * terms for that zone.
     */
    private String formatDuration() {
        return AppUtils.formatLongDuration(formState.start.toCalendar(formState.timeZone)
                    .getTimeInMillis(), formState.end.toCalendar(formState.timeZone).getTimeInMillis());
    }

    /**
     * Shared by onSaveClicked and saveChanges, so both save paths submit only a valid form.
     */
    private void validateAndSubmit() {
        if (isFormValid()) {
            submitEvent();
        }
    }

    /**
     * The index refers to the partial zone list. Choosing its "other" entry leads the view to show
     * the full list, which onDisplayZoneSelected handles. A change from one normal entry to
     * another returns without republishing the form or recomputing the duration.
     */
    public void onTimeZoneSelected(int index) {
        int lastIndex = formState.partialIndex;
        formState.partialIndex = index;
        String zoneName = timeZoneProvider.getZoneNames().get(index);
        if (timeZoneProvider.isOtherIndex(index)) {
            // If we're on other, but come here again, we don't want the index to change
            if (timeZoneProvider.isOtherIndex(lastIndex)) {
                return;
            }
            formState.selectedIndex = timeZoneProvider.getSelectedIndex();
            formState.otherTimeZoneSelected = true;

        } else {
            // If we're in a normal state, it still needs to change
            formState.timeZone = timeZoneProvider.getZoneId(zoneName);
            // Compared without regard to case against the original zone. Choosing the original
            // zone again does not clear the flag.
            if (!formState.timeZone.equalsIgnoreCase(event.timeZone)) {
                hasChanges.setValue(true);
            }
            if (!timeZoneProvider.isOtherIndex(lastIndex)) {
                return;
            }
            // The fact that we are up here means that "other" was previously selected
            formState.otherTimeZoneSelected = false;
        }
        formStateLive.setValue(formState);
    }

    /**
     * The hour is 0 to 23, because toCalendar passes it to Calendar.set, which sets HOUR_OF_DAY.
     */
    public void onStartTimeChanged(int hour, int minutes) {
        formState.start.hour = hour;
        formState.start.minute = roundToNearest15(minutes);
        formState.startTime = formState.start.formatTime(formState.timeZone);
        refreshFormState();
    }

    /**
     * The month is 0-based, as toCalendar expects.
     */
    public void onStartDateChanged(int year, int month, int dayOfMonth) {
        formState.start.year = year;
        formState.start.month = month;
        formState.start.day = dayOfMonth;
        formState.startDate = formState.start.formatDate(formState.timeZone);
        refreshFormState();
    }

    /**
     * Compares the chosen key with the original type's key, using the same "other" fallback as
     * populateForm, so choosing the original type again does not flag a change.
     */
    public void onEventTypeSelected(ListItem item) {
        String eventKey = event.type;
        if (!eventTypes.containsKey(event.type)) {
            eventKey = "other";
        }
        if (!item.getKey().equalsIgnoreCase(eventKey)) {
            hasChanges.setValue(true);
        }
        // Show the "edit other" view when "other" is picked
        if (item.getKey().equalsIgnoreCase("other")) {
            formState.isOther = true;
        } else {
            formState.isOther = false;
        }

        formState.eventType = eventTypes.get(item.getKey());

        // Cohost mode 3 hides the cohost field
        if (formState.eventType.cohostMode == 3) {
            formState.showCohost = false;
        } else {
            formState.showCohost = true;
            String label = "Optional";
            if (formState.eventType.cohostMode == 1) {
                label = "Required";
            }
            formState.cohostLabel = label;
        }
        formStateLive.setValue(formState);
    }

    /**
     * Any photo pick counts as a change; the file is only uploaded through the builder on submit.
     */
    public void onPhotoSelected(File photoFile) {
        formState.photo = photoFile;
        hasChanges.setValue(true);
    }

    /**
     * Compared without regard to case, so a case-only edit does not flag a change. Typing the
     * original name back does not clear the flag either.
     */
    public void onNameChanged(String name) {
        formState.name = name;
        if (!name.equalsIgnoreCase(event.name)) {
            hasChanges.setValue(true);
        }
    }

    public void onSaveClicked() {
        validateAndSubmit();
    }

    /**
     * Inner class, so it reaches the outer formatters. The string fields are display text derived
     * from start, end and timeZone, and the handlers must refresh them when those change.
     */
    public class EventFormState {
        public String name;
        public String startDate;
        public String startTime;
        public String endDate;
        public String endTime;
        public String timeZone;
        public EventType eventType;
        public String otherType;
        public String hostName;
        public String cohostName;
        public String hash;
        public String imageUrl;
        public boolean ended;
        public boolean live;
        public boolean isOther;
        public boolean showCohost;
        public String cohostLabel;
        public String duration;
        public int partialIndex;
        public int selectedIndex;
        public boolean otherTimeZoneSelected;
        public File photo;

        public DateTimeSelection start;
        public DateTimeSelection end;

        public EventFormState() {
            start = new DateTimeSelection();
            end = new DateTimeSelection();
        }
    }

    /**
     * Holds wall-clock fields with no zone; the zone is supplied on each conversion. The same
     * fields therefore give different instants in different zones, and changing the form's zone
     * keeps the shown times but moves the instant.
     */
    public class DateTimeSelection {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;

        public DateTimeSelection() {
        }

        /**
         * Month is 0-based, as with Calendar.MONTH. Seconds and milliseconds are cleared.
         */
        public Calendar toCalendar(String tz) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
            cal.set(year, month, day, hour, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        /**
         * Breaks an instant into wall-clock fields in the given zone. For example, 0 ms in "UTC"
         * gives year 1970, month 0, day 1, hour 0, minute 0.
         */
        public void setFromMillis(long timeInMillis, String tz) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
            cal.setTimeInMillis(timeInMillis);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }

        /**
         * Sets the shared formatter to the same zone used to build the calendar, so the text shows
         * the stored fields unchanged.
         */
        public String formatDate(String tz) {
            Calendar cal = this.toCalendar(tz);
            dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
            return dateFormat.format(cal.getTimeInMillis());
        }

        public String formatTime(String tz) {
            Calendar cal = this.toCalendar(tz);
            timeFormat.setTimeZone(TimeZone.getTimeZone(tz));
            return timeFormat.format(cal.getTimeInMillis());
        }
    }

    /**
     * The index refers to the full display list. Unlike onTimeZoneSelected, it neither republishes
     * the form nor recomputes the duration.
     */
    public void onDisplayZoneSelected(int index) {
        String zoneName = timeZoneProvider.getDisplayNames().get(index);
        formState.selectedIndex = index;
        formState.timeZone = timeZoneProvider.getZoneId(zoneName);
        if (!formState.timeZone.equalsIgnoreCase(event.timeZone)) {
            hasChanges.setValue(true);
        }
    }

    /**
     * Rounded the same way as the start time; refreshFormState recomputes the duration from both
     * ends.
     */
    public void onEndTimeChanged(int hour, int minutes) {
        formState.end.hour = hour;
        formState.end.minute = roundToNearest15(minutes);
        formState.endTime = formState.end.formatTime(formState.timeZone);
        refreshFormState();
    }

    public void onEndDateChanged(int year, int month, int dayOfMonth) {
        formState.end.year = year;
        formState.end.month = month;
        formState.end.day = dayOfMonth;
        formState.endDate = formState.end.formatDate(formState.timeZone);
        refreshFormState();
    }

    /**
     * The host and cohost handlers, like the name handler, flag only case-insensitive differences
     * from the original and never clear the flag.
     */
    public void onHostNameChanged(String name) {
        formState.hostName = name;
        if (!name.equalsIgnoreCase(event.getHostName())) {
            hasChanges.setValue(true);
        }
    }

    public void onCoHostNameChanged(String name) {
        formState.cohostName = name;
        if (!name.equalsIgnoreCase(event.getCohostName())) {
            hasChanges.setValue(true);
        }
    }

    /**
     * Compared with the raw stored type, which is also where populateForm sets otherType.
     */
    public void onOtherTypeChanged(String type) {
        formState.otherType = type;
        if (!type.equalsIgnoreCase(event.type)) {
            hasChanges.setValue(true);
        }
    }

    /**
     * The flag is cleared first so that requestExit takes the direct exit path instead of asking
     * for confirmation.
     */
    public void discardChangesAndExit() {
        hasChanges.setValue(false);
        requestExit();
    }

    /**
     * The sender sets exactly one of isStart or isEnd, to tell the view which time the result
     * belongs to.
     */
    public class TimePickerState {
        public boolean isStart;
        public boolean isEnd;
        public int hour;
        public int minute;
    }

    /**
     * Codes of 6 to 40 characters are checked remotely. Any search result means the code is taken.
     * An accepted code is stored as typed, and is trimmed and lowercased only when submitted.
     */
    public void checkEventCode(final String hash) {
        // Uppercased and sent through codeError so the view can restore the form's current code
        // after a rejected entry.
        final String defaultHash = (formState.hash != null ? formState.hash : event.hash).toUpperCase();
        if (hash.length() < 6) {
            getMessages().setValue(new com.evlarix.veri.viewmodel.Event<>("Your event code must be at least 6 characters. Please try again"));
            codeError.setValue(new com.evlarix.veri.viewmodel.Event<>(defaultHash));

        } else if (hash.length() > 40) {
            getMessages().setValue(new com.evlarix.veri.viewmodel.Event<>("Your event code must be less than 41 characters. Please try again."));
            codeError.setValue(new com.evlarix.veri.viewmodel.Event<>(defaultHash));

        } else {
            appContext.getDataRepo().searchEvents(hash, false, new Callback<List<com.evlarix.veri.model.Event>>() {
                @Override
                public void onSuccess(List<com.evlarix.veri.model.Event> data, Object... params) {
                    if (data != null && !data.isEmpty()) {
                        postMessage("Sorry! That event code is already taken. Please try again.");
                        codeError.setValue(new com.evlarix.veri.viewmodel.Event<>(defaultHash));
                    } else {
                        VeriLog.logInfo(TAG, "success getting event code available");
                        formState.hash = hash;
                        hasChanges.setValue(true);
                    }
                }

                // A failed lookup posts a message but sends no codeError, so the form's code is
                // left as it was.
                @Override
                public void onError(String error) {
                    postMessage("Oops! Something went wrong. Please try again later.");
                }
            });
        }
    }

    /**
     * Blocked once the original event has ended; otherwise it starts from the form's current end
     * time.
     */
    public void openEndTimePicker() {
        if (AppUtils.hasEnded(event)) {
            postMessage("Sorry! You can't change the end time of an event that is already over.");
        } else {
            TimePickerState timePickerState = new TimePickerState();
            timePickerState.isEnd = true;
            Calendar cal = formState.end.toCalendar(formState.timeZone);
            timePickerState.hour = cal.get(Calendar.HOUR_OF_DAY);
            timePickerState.minute = cal.get(Calendar.MINUTE);
            timePickerEvent.setValue(new com.evlarix.veri.viewmodel.Event<>(timePickerState));
        }
    }

    /**
     * Blocked once the original event has started, judged from the stored event rather than the
     * form.
     */
    public void openStartTimePicker() {
        if (AppUtils.hasStarted(event)) {
            postMessage("Sorry! You can't change the start time of an event that has already begun.");
        } else {
            TimePickerState timePickerState = new TimePickerState();
            timePickerState.isStart = true;
            Calendar cal = formState.start.toCalendar(formState.timeZone);
            timePickerState.hour = cal.get(Calendar.HOUR_OF_DAY);
            timePickerState.minute = cal.get(Calendar.MINUTE);
            timePickerEvent.setValue(new com.evlarix.veri.viewmodel.Event<>(timePickerState));
        }
    }

    /**
     * A null flag, as before the types load, counts as no changes and exits directly.
     */
    public void requestExit() {
        if (Boolean.TRUE.equals(hasChanges.getValue())) {
            confirmExit.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
        } else {
            exit.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
        }
    }

    /**
     * Allowed only while the original event is upcoming; the earliest selectable date is the
     * moment the picker opens.
     */
    public void openStartDatePicker() {
        if (!AppUtils.isUpcoming(event)) {
            postMessage("Sorry! You can't change the start time of an event that has already begun.");
        } else {
            DatePickerState datePickerState = new DatePickerState();
            datePickerState.isStart = true;
            datePickerState.minDate = System.currentTimeMillis();
            Calendar cal = formState.start.toCalendar(formState.timeZone);
            datePickerState.year = cal.get(Calendar.YEAR);
            datePickerState.month = cal.get(Calendar.MONTH);
            datePickerState.day = cal.get(Calendar.DAY_OF_MONTH);
            datePickerEvent.setValue(new com.evlarix.veri.viewmodel.Event<>(datePickerState));
        }
    }

    /**
     * minDate and maxDate are epoch milliseconds; whichever the opener does not fill stays at its
     * default.
     */
    public class DatePickerState {
        public boolean isStart;
        public boolean isEnd;
        public int year;
        public int month;
        public int day;
        public long minDate;
        public long maxDate;
    }

    public void openEndDatePicker() {
        if (AppUtils.hasEnded(event)) {
            postMessage("Sorry! You can't change the end time of an event that is already over.");
        } else {
            DatePickerState datePickerState = new DatePickerState();
            datePickerState.isEnd = true;
            Calendar cal = formState.end.toCalendar(formState.timeZone);
            datePickerState.year = cal.get(Calendar.YEAR);
            datePickerState.month = cal.get(Calendar.MONTH);
            datePickerState.day = cal.get(Calendar.DAY_OF_MONTH);
            // Caps the end date at the form's start plus 7 days, matching the limit in
            // isFormValid.
            datePickerState.maxDate = formState.start.toCalendar(formState.timeZone)
                    .getTimeInMillis() + TimeUnit.DAYS.toMillis(7);
            datePickerEvent.setValue(new com.evlarix.veri.viewmodel.Event<>(datePickerState));
        }
    }

    /**
     * Returned as MutableLiveData, so callers can also write these values.
     */
    public MutableLiveData<EventFormState> getFormState() {
        return formStateLive;
    }

    public MutableLiveData<Boolean> getHasChanges() {
        return hasChanges;
    }

    public MutableLiveData<List<ListItem>> getListItems() {
        return listItems;
    }

    /**
     * Same path as onSaveClicked.
     */
    public void saveChanges() {
        validateAndSubmit();
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getCodeError () {
        return codeError;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<DatePickerState>> getDatePickerEvent() {
        return datePickerEvent;
    }

    public MutableLiveData<List<String>> getZoneNames() {
        return zoneNames;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<TimePickerState>> getTimePickerEvent() {
        return timePickerEvent;
    }

    public MutableLiveData<List<String>> getDisplayNames() {
        return displayNames;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getConfirmExit() {
        return confirmExit;
    }
    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getExit() {
        return exit;
    }
    public MutableLiveData<Boolean> getUpcoming() {
        return upcoming;
    }

    public MutableLiveData<Boolean> getNotYetEnded() {
        return notYetEnded;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Event>> getEventResult() {
        return eventResult;
    }
}
