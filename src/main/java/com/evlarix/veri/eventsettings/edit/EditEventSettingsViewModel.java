/*
 * Edits an existing event's settings. The constructor asks the database repository for event
 * types, and LoadSettingsCallback then fills the option lists and calls loadEvent to copy the
 * event into a mutable EventDraft. Picker clicks and setters change the draft, rebuild its date
 * and time texts, and raise hasChanges when a value differs from the stored event. Saving runs
 * validateDraft and then submitEvent, which builds an EditEventRequest with times in seconds;
 * SaveEventCallback or SaveErrorCallback clears the loading state afterwards. selectEventType and
 * loadEvent read eventTypes, which stays null until that type load succeeds.
 */
package com.evlarix.veri.eventsettings.edit;

import androidx.lifecycle.z;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.Utils;
import com.evlarix.veri.VeriUtils;
import com.evlarix.veri.api.request.EditEventRequest;
import com.evlarix.veri.misc.TimeZoneSource;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.EventType;
import com.evlarix.veri.viewmodel.BaseViewModel;
import com.evlarix.veri.viewmodel.ListItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EditEventSettingsViewModel extends BaseViewModel {

    String tag = "EditEventSettingsViewModel";
    /**
     * Event types keyed by type name, filled by LoadSettingsCallback; a stored type that is not a
     * key is treated as "other".
     */
    Map<String, EventType> eventTypes;
    /**
     * The event as stored: it is the baseline for the change checks and decides which time fields
     * may still be edited, while the draft holds the edits.
     */
    protected Event event;
    VeriUtils eventSaver;
    TimeZoneSource timeZoneHelper;
    /**
     * Patterns for the two shared formatters; DateTimeSelection resets a formatter's time zone
     * before each use, so the last caller's zone stays on it.
     */
    String dateFormatPattern = "MMM d, yyyy";
    String timeFormatPattern = "h:mm a";
    SimpleDateFormat dateFormatter;
    SimpleDateFormat timeFormatter;
    /**
     * A single draft mutated in place and handed again to draftLiveData after changes, never
     * replaced.
     */
    EventDraft draft = new EventDraft();

    z<List<ListItem>> eventTypeOptions = new z<>();
    private z<EventDraft> draftLiveData = new z<>();
    /**
     * Most setters give this true when the new value differs from the event; only the type load, a
     * successful save and the discard action give it false.
     */
    z<Boolean> hasChanges = new z<>();
    z<com.evlarix.veri.viewmodel.Event<String>> eventCodeError = new z<>();
    private z<com.evlarix.veri.viewmodel.Event<DatePickerState>> datePickerEvent = new z<>();
    private z<com.evlarix.veri.viewmodel.Event<TimePickerState>> timePickerEvent = new z<>();
    private z<com.evlarix.veri.viewmodel.Event<Boolean>> confirmSaveEvent = new z<>();
    private z<com.evlarix.veri.viewmodel.Event<Boolean>> confirmDiscardEvent = new z<>();
    z<List<String>> zoneNames = new z<>();
    z<List<String>> zoneIds = new z<>();
    z<Boolean> startInPast = new z<>();
    z<Boolean> eventOver = new z<>();

    /**
     * Event name captured at construction, before any edit.
     */
    public String originalName;
    z<com.evlarix.veri.viewmodel.Event<Event>> savedEvent = new z<>();

    public EditEventSettingsViewModel(ServiceLocator serviceLocator, Event event, VeriUtils eventSaver) {
        super(serviceLocator);
        this.event = event;
        this.eventSaver = eventSaver;
        this.timeZoneHelper = serviceLocator.getMiscStore();
        this.originalName = event.eventName;
        // The helper's zone is set before loading, so getPartialIndex and getSelectedIndex, read
        // in loadEvent, refer to the event's own zone.
        this.timeZoneHelper.setTimeZone(TimeZone.getTimeZone(this.event.timeZone));
        // The formatters are built here because DateTimeSelection.formatDate and formatTime use
        // them from loadEvent onward.
        dateFormatter = new SimpleDateFormat(dateFormatPattern);
        timeFormatter = new SimpleDateFormat(timeFormatPattern);

        // The loading flag stays on until LoadSettingsCallback reports success or error; loadEvent
        // runs only on success.
        getLoadingState().b(true);
        serviceLocator.getDbRepo().getEventTypes(new LoadSettingsCallback(this, event));
    }

    /**
     * Converts both draft times to epoch milliseconds in the draft's zone and leaves the wording
     * to Utils.formatTimeSpan, so changing timeZoneId shifts the instant that each wall-clock
     * selection means.
     */
    private String formatDateRange() {
        long startMillis = draft.startTime.toCalendar(draft.timeZoneId).getTimeInMillis();
        long endMillis = draft.endTime.toCalendar(draft.timeZoneId).getTimeInMillis();
        return Utils.formatTimeSpan(startMillis, endMillis);
    }

    /**
     * Shared tail of the four date and time setters: it recomputes the range text, hands the same
     * draft to draftLiveData and raises hasChanges unconditionally, even when the picked value
     * equals the old one.
     */
    private void refreshDraft() {
        draft.dateRange = formatDateRange();
        draftLiveData.b(draft);
        hasChanges.b(true);
    }

    /**
     * Builds and sends the update request from the draft. Times go out in seconds, matching the
     * multiply by 1000 that loadEvent applies on the way in.
     */
    private void submitEvent() {
        String zoneId = this.draft.timeZoneId;
        String type = this.draft.eventType.value;
        // The "other" entry stands for a free-text type, so the trimmed custom text replaces it;
        // the match ignores case through toLowerCase.
        if (type.toLowerCase().equals("other")) {
            type = this.draft.customType.trim();
        }
        // The host always comes first and a blank cohost is left out, so the list holds one or two
        // names.
        List<String> hosts = new ArrayList<>();
        hosts.add(this.draft.hostName.trim());
        if (!this.draft.cohostName.trim().isEmpty()) {
            hosts.add(this.draft.cohostName.trim());
        }

        long endTime = this.draft.endTime.toCalendar(draft.timeZoneId).getTimeInMillis() / 1000;
        long startValue;
        // Once the event is under way, its stored start (already in seconds) is sent unchanged, so
        // start edits in the draft are ignored for an ongoing event.
        if (Utils.isEventOngoing(this.event)) {
            startValue = this.event.startTime;
        } else {
            startValue = this.draft.startTime.toCalendar(draft.timeZoneId).getTimeInMillis() / 1000;
        }
        // Cleared again by SaveEventCallback or SaveErrorCallback.
        getLoadingState().b(true);

        EditEventRequest.Builder builder = new EditEventRequest.Builder(this.event);
        builder.setTimeZone(zoneId);
        builder.setStartTime(startValue);
        builder.setEndTime(endTime);
        // Codes are sent trimmed and lower-case, while checkEventCode works with them upper-case.
        builder.setHash(this.draft.eventCode.trim().toLowerCase());
        builder.setType(type);
        builder.setHostNames(hosts);
        builder.setName(this.draft.name.trim());
        builder.setPhoto(this.draft.eventImage);
        builder.execute(
                serviceLocator.getSessionRepo(),
                serviceLocator.getDbRepo(),
                new SaveEventCallback(EditEventSettingsViewModel.this),
                new SaveErrorCallback(EditEventSettingsViewModel.this));
    }

    /**
     * Runs the checks in order and posts only the first failing message, so a start-in-past error
     * hides every later one. Example: a start at 10:00 and an end at 10:00 eight days later gives
     * start < end − 7 days and reports the length error; exactly seven days passes that test and,
     * with end after start, goes on to the name check.
     */
    private boolean validateDraft() {
        String errorMessage = "";
        boolean isValid = false;
        long startMillis = this.draft.startTime.toCalendar(this.draft.timeZoneId).getTimeInMillis();
        long endMillis = this.draft.endTime.toCalendar(this.draft.timeZoneId).getTimeInMillis();
        // The start-after-now rule applies only while Utils.isEventInFuture reports the stored
        // event as still ahead.
        if (Utils.isEventInFuture(this.event) && startMillis <= System.currentTimeMillis()) {
            errorMessage = "Start time must be later than current time";
        } else if (startMillis < (endMillis - TimeUnit.DAYS.toMillis(7))) {
            errorMessage = "Event can't be longer than 7 days";
        } else if (endMillis <= startMillis) {
            errorMessage = "End time must be after start time";
        } else if (this.draft.name.trim().isEmpty()) {
            errorMessage = "Event must have a name!";
        } else if (this.draft.hostName.trim().isEmpty()) {
            errorMessage = "Please enter a host name";
        } else if (this.draft.eventType.requirement == 1 && this.draft.cohostName.trim().isEmpty()) {
            errorMessage = "Please enter a cohost name";
        } else {
            isValid = true;
        }
        if (!isValid) {
            postMessage(errorMessage);
        }
        return isValid;
    }

    /**
     * Copies the stored event into the draft, which needs eventTypes already loaded;
     * LoadSettingsCallback therefore calls it last. Stored times are epoch seconds, hence the
     * factor 1000.
     */
    void loadEvent(Event event) {
        this.draft.startTime.setFromMillis(event.startTime * 1000, event.timeZone);
        this.draft.endTime.setFromMillis(event.endTime * 1000, event.timeZone);
        this.draft.name = event.eventName;
        // An unknown stored type selects the "other" entry, while customType keeps the raw stored
        // text for the free-text field.
        String type = this.eventTypes.containsKey(event.type) ? event.type : "other";
        draft.eventType = this.eventTypes.get(type);
        draft.customType = event.type;
        draft.hostName = event.getHostName();
        draft.cohostName = event.getCohostName();
        draft.eventCode = event.hash;
        // displayCode receives an image URL built from the event id and its update time.
        draft.displayCode = Utils.getEventImageUrl(event.eventId, event.updatedAt);
        draft.isOver = Utils.hasEventEnded(event);
        draft.isStarted = Utils.isEventOngoing(event);
        draft.startDateText = draft.startTime.formatDate(event.timeZone);
        draft.endDateText = draft.endTime.formatDate(event.timeZone);
        draft.startTimeText = draft.startTime.formatTime(event.timeZone);
        draft.endTimeText = draft.endTime.formatTime(event.timeZone);
        // timeZoneId must be set before formatDateRange, which reads it for both calendars.
        draft.timeZoneId = event.timeZone;
        draft.dateRange = formatDateRange();
        // These indexes come from the helper, whose zone the constructor set to the event's zone.
        draft.regionIndex = this.timeZoneHelper.getPartialIndex();
        draft.zoneIndex = this.timeZoneHelper.getSelectedIndex();
        draftLiveData.b(draft);
    }


    /**
     * Rounds to the nearest multiple of 15, with an offset of 7 rounding down and 8 rounding up:
     * 22 gives 15 and 23 gives 30. From 53 upward it returns 60, which Calendar's default lenient
     * mode carries into the next hour in toCalendar.
     */
    private int roundToQuarterHour(int minute) {
        int offset = minute % 15;
        return offset > 7 ? (minute + 15) - offset : minute - offset;
    }

    /**
     * Shared by onSaveClick and onConfirmSave; nothing is sent when validation fails.
     */
    private void validateAndSubmit() {
        if (validateDraft()) {
            submitEvent();
        }
    }

    public z<List<String>> getZoneIds() {
        return this.zoneIds;
    }

    public z<EventDraft> getDraftLiveData() {
        return this.draftLiveData;
    }

    public z<List<ListItem>> getEventTypeOptions() {
        return this.eventTypeOptions;
    }

    public z<Boolean> getHasChanges() {
        return this.hasChanges;
    }

    public z<com.evlarix.veri.viewmodel.Event<String>> getEventCodeError() {
        return eventCodeError;
    }

    public z<com.evlarix.veri.viewmodel.Event<com.evlarix.veri.model.Event>> getSavedEvent() {
        return savedEvent;
    }

    public z<com.evlarix.veri.viewmodel.Event<Boolean>> getConfirmSaveEvent() {
        return this.confirmSaveEvent;
    }

    public z<com.evlarix.veri.viewmodel.Event<Boolean>> getConfirmDiscardEvent() {
        return this.confirmDiscardEvent;
    }

    public z<com.evlarix.veri.viewmodel.Event<DatePickerState>> getDatePickerEvent() {
        return this.datePickerEvent;
    }

    public z<com.evlarix.veri.viewmodel.Event<TimePickerState>> getTimePickerEvent() {
        return this.timePickerEvent;
    }

    public z<List<String>> getZoneNames() {
        return this.zoneNames;
    }

    public z<Boolean> getStartInPast() {
        return this.startInPast;
    }

    public z<Boolean> getEventOver() {
        return this.eventOver;
    }

    // Event handlers

    public void onStartDateClick() {
        // A start date can change only while the event is still in the future. The picker opens on
        // the draft start in the draft's zone, with now as its lower bound.
        if (!Utils.isEventInFuture(this.event)) {
            this.postMessage("Sorry! You can't change the start time of an event that has already begun.");
            return;
        }
        DatePickerState state = new DatePickerState();
        state.forStart = true;
        state.minMillis = System.currentTimeMillis();
        Calendar calendar = this.draft.startTime.toCalendar(this.draft.timeZoneId);
        state.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and DateTimeSelection keeps the same numbering, so
        // setStartDate expects the month in that form.
        state.month = calendar.get(Calendar.MONTH);
        state.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.datePickerEvent.b(new com.evlarix.veri.viewmodel.Event<>(state));
    }

    public void onEndDateClick() {
        if (Utils.hasEventEnded(this.event)) {
            this.postMessage("Sorry! You can't change the end time of an event that is already over.");
            return;
        }
        DatePickerState state = new DatePickerState();
        state.forEnd = true;
        Calendar calendar = this.draft.endTime.toCalendar(this.draft.timeZoneId);
        state.year = calendar.get(Calendar.YEAR);
        state.month = calendar.get(Calendar.MONTH);
        state.day = calendar.get(Calendar.DAY_OF_MONTH);
        // The upper bound is the start plus seven days, the same limit validateDraft enforces;
        // minMillis stays zero here, so an end before the start is caught only at validation.
        state.maxMillis = this.draft.startTime.toCalendar(this.draft.timeZoneId).getTimeInMillis() + TimeUnit.DAYS.toMillis(7);
        this.datePickerEvent.b(new com.evlarix.veri.viewmodel.Event<>(state));
    }

    public void onStartTimeClick() {
        if (Utils.hasEventStarted(this.event)) {
            this.postMessage("Sorry! You can't change the start time of an event that has already begun.");
            return;
        }
        TimePickerState state = new TimePickerState();
        state.forStart = true;
        Calendar calendar = this.draft.startTime.toCalendar(this.draft.timeZoneId);
        // HOUR_OF_DAY gives 0–23; the picked minute comes back through setStartTime, which rounds
        // it.
        state.hour = calendar.get(Calendar.HOUR_OF_DAY);
        state.minute = calendar.get(Calendar.MINUTE);
        this.timePickerEvent.b(new com.evlarix.veri.viewmodel.Event<>(state));
    }

    public void onEndTimeClick() {
        if (Utils.hasEventEnded(this.event)) {
            this.postMessage("Sorry! You can't change the end time of an event that is already over.");
            return;
        }
        TimePickerState state = new TimePickerState();
        state.forEnd = true;
        Calendar calendar = this.draft.endTime.toCalendar(this.draft.timeZoneId);
        state.hour = calendar.get(Calendar.HOUR_OF_DAY);
        state.minute = calendar.get(Calendar.MINUTE);
        this.timePickerEvent.b(new com.evlarix.veri.viewmodel.Event<>(state));
    }

    /**
     * index addresses the helper's full label list, the same list LoadSettingsCallback hands to
     * zoneIds; the label is then mapped back to a zone id.
     */
    public void selectZone(int index) {
        String label = this.timeZoneHelper.getLabels().get(index);
        this.draft.zoneIndex = index;
        this.draft.timeZoneId = this.timeZoneHelper.getZoneId(label);
        // Compared with the stored zone ignoring case; picking the original zone again does not
        // clear hasChanges.
        if (!this.draft.timeZoneId.equalsIgnoreCase(this.event.timeZone)) {
            this.hasChanges.b(true);
        }
    }

    /**
     * The index addresses the partial label list. Choosing the "other" region switches to picking
     * from the full zone list: zoneIndex falls back to the helper's selected index, and the draft
     * is sent again only when the mode flips. timeZoneId stays as it was until selectZone runs.
     */
    public void selectRegion(int index) {
        int oldIndex = this.draft.regionIndex;
        this.draft.regionIndex = index;
        String label = this.timeZoneHelper.getPartialLabels().get(index);
        if (this.timeZoneHelper.isOtherIndex(index)) {
            if (!this.timeZoneHelper.isOtherIndex(oldIndex)) {
                this.draft.zoneIndex = this.timeZoneHelper.getSelectedIndex();
                this.draft.zoneByRegion = true;
                this.draftLiveData.b(this.draft);
            }
            return;
        }
        // A regular region maps straight to a zone id.
        this.draft.timeZoneId = this.timeZoneHelper.getZoneId(label);
        if (!this.draft.timeZoneId.equalsIgnoreCase(this.event.timeZone)) {
            this.hasChanges.b(true);
        }
        // Leaving the "other" mode sends the draft again so observers see zoneByRegion false.
        if (this.timeZoneHelper.isOtherIndex(oldIndex)) {
            this.draft.zoneByRegion = false;
            this.draftLiveData.b(this.draft);
        }
    }

    /**
     * The hour is taken as given; the minute is rounded to a quarter hour before the text is
     * rebuilt.
     */
    public void setStartTime(int hour, int minute) {
        DateTimeSelection time = this.draft.startTime;
        time.hour = hour;
        time.minute = roundToQuarterHour(minute);
        this.draft.startTimeText = time.formatTime(this.draft.timeZoneId);
        refreshDraft();
    }

    public void setEndTime(int hour, int minute) {
        DateTimeSelection time = this.draft.endTime;
        time.hour = hour;
        time.minute = roundToQuarterHour(minute);
        this.draft.endTimeText = time.formatTime(this.draft.timeZoneId);
        refreshDraft();
    }

    /**
     * month is Calendar's zero-based month, as produced by setFromMillis.
     */
    public void setStartDate(int year, int month, int day) {
        DateTimeSelection time = this.draft.startTime;
        time.year = year;
        time.month = month;
        time.day = day;
        this.draft.startDateText = time.formatDate(this.draft.timeZoneId);
        refreshDraft();
    }

    public void setEndDate(int year, int month, int day) {
        DateTimeSelection time = this.draft.endTime;
        time.year = year;
        time.month = month;
        time.day = day;
        this.draft.endDateText = time.formatDate(this.draft.timeZoneId);
        refreshDraft();
    }

    /**
     * The comparison ignores case, so changing only the letter case does not raise hasChanges.
     */
    public void setEventName(String name) {
        this.draft.name = name;
        if (!name.equalsIgnoreCase(this.event.eventName)) {
            this.hasChanges.b(true);
        }
    }

    /**
     * The baseline is the stored type, or "other" when that type is not a key; the flag is raised
     * only if the picked name differs.
     */
    public void selectEventType(ListItem option) {
        String oldType = this.event.type;
        if (!this.eventTypes.containsKey(oldType)) {
            oldType = "other";
        }
        if (!option.getName().equalsIgnoreCase(oldType)) {
            this.hasChanges.b(true);
        }
        if (option.getName().equalsIgnoreCase("other")) {
            this.draft.isOtherType = true;
        } else {
            this.draft.isOtherType = false;
        }

        // The lookup uses the option name as given, so it must equal an eventTypes key exactly,
        // even though the comparisons above ignore case.
        this.draft.eventType = this.eventTypes.get(option.getName());
        // requirement 3 hides the requirement label, 1 shows "Required" and any other value shows
        // "Optional".
        if (this.draft.eventType.requirement == 3) {
            this.draft.showsRequirement = false;
        } else {
            this.draft.showsRequirement = true;
            this.draft.requirementLabel = this.draft.eventType.requirement == 1 ? "Required" : "Optional";
        }
        this.draftLiveData.b(draft);
    }

    public void setCustomType(String type) {
        this.draft.customType = type;
        if (!type.equalsIgnoreCase(this.event.type)) {
            this.hasChanges.b(true);
        }
    }

    public void setHostName(String name) {
        this.draft.hostName = name;
        if (!name.equalsIgnoreCase(this.event.getHostName())) {
            this.hasChanges.b(true);
        }
    }

    public void setCohostName(String name) {
        this.draft.cohostName = name;
        if (!name.equalsIgnoreCase(this.event.getCohostName())) {
            this.hasChanges.b(true);
        }
    }

    /**
     * Any image pick counts as a change; submitEvent passes the file to the request builder.
     */
    public void setEventImage(File image) {
        this.draft.eventImage = image;
        this.hasChanges.b(true);
    }

    /**
     * Checks the length locally, then asks the database whether the code is taken; the draft takes
     * the code only in EventCodeCallback, on a free result. On a length failure, the current draft
     * code (or the stored hash when the draft has none) is sent upper-case to eventCodeError.
     */
    public void checkEventCode(String code) {
        String event_code = (this.draft.eventCode != null ? this.draft.eventCode : this.event.hash).toUpperCase();
        // Bounds are 6 to 40 characters inclusive: "ABCDE" fails, 40 characters pass and 41 fail.
        if (code.length() < 6) {
            this.getMessages().b(new com.evlarix.veri.viewmodel.Event<>("Your event code must be at least 6 characters. Please try again"));
            this.eventCodeError.b(new com.evlarix.veri.viewmodel.Event<>(event_code));
            return;
        }
        if (code.length() > 40) {
            this.getMessages().b(new com.evlarix.veri.viewmodel.Event<>("Your event code must be less than 41 characters. Please try again."));
            this.eventCodeError.b(new com.evlarix.veri.viewmodel.Event<>(event_code));
            return;
        }
        this.serviceLocator.getDbRepo().findEventsByHash(code, false,
                new EventCodeCallback(this, code, event_code));
    }

    /**
     * Boolean.TRUE.equals treats null like false, so a form whose flag was never set goes to the
     * discard confirmation.
     */
    public void emitConfirmEvent() {
        if (Boolean.TRUE.equals(this.hasChanges.a())) {
            this.confirmSaveEvent.b(new com.evlarix.veri.viewmodel.Event<>(true));
        } else {
            this.confirmDiscardEvent.b(new com.evlarix.veri.viewmodel.Event<>(true));
        }
    }

    public void onSaveClick() {
        this.validateAndSubmit();
    }

    /**
     * Clearing hasChanges first makes emitConfirmEvent always take the discard branch.
     */
    public void onDiscardClick() {
        this.hasChanges.b(false);
        this.emitConfirmEvent();
    }

    /**
     * Takes the same path as onSaveClick, so a confirmed save is validated again.
     */
    public void onConfirmSave() {
        this.validateAndSubmit();
    }

    /**
     * Payload for the date picker; each click sets only one of forStart and forEnd, and a bound it
     * does not fill stays zero.
     */
    public class DatePickerState {
        public boolean forStart;
        public boolean forEnd;
        public int year;
        public int month;
        public int day;
        public long minMillis;
        public long maxMillis;
    }

    /**
     * Payload for the time picker, holding the stored hour (0–23) and minute; rounding happens
     * only when the picked value comes back.
     */
    public class TimePickerState {
        public boolean forStart;
        public boolean forEnd;
        public int hour;
        public int minute;
    }

    /**
     * Wall-clock fields with no zone of their own; the zone is supplied per call, so the same
     * fields mean a different instant after timeZoneId changes. month follows Calendar's
     * zero-based numbering.
     */
    public class DateTimeSelection {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;

        public Calendar toCalendar(String timeZoneId) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            // set() touches only these five fields, so seconds and milliseconds are cleared
            // separately.
            calendar.set(this.year, this.month, this.day, this.hour, this.minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        /**
         * Inverse of toCalendar for whole minutes: the seconds and milliseconds of the input are
         * dropped.
         */
        public void setFromMillis(long milliseconds, String timeZoneId) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            calendar.setTimeInMillis(milliseconds);
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        }

        /**
         * formatDate and formatTime convert through epoch millis and then set the shared formatter
         * to the same zone id, so the text shows the wall-clock fields unchanged.
         */
        public String formatDate(String timeZoneId) {
            Calendar calendar = this.toCalendar(timeZoneId);
            dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            return dateFormatter.format(calendar.getTimeInMillis());
        }

        public String formatTime(String timeZoneId) {
            Calendar calendar = this.toCalendar(timeZoneId);
            timeFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            return timeFormatter.format(calendar.getTimeInMillis());
        }
    }

    /**
     * Form state edited in place. The text fields and dateRange are derived from startTime,
     * endTime and timeZoneId and are recomputed by the setters; regionIndex and zoneIndex address
     * the helper's partial and full label lists; zoneByRegion is true while the "other" region is
     * chosen.
     */
    public class EventDraft {
        public String name;
        public DateTimeSelection startTime = new DateTimeSelection();
        public DateTimeSelection endTime = new DateTimeSelection();
        public String startDateText;
        public String startTimeText;
        public String endDateText;
        public String endTimeText;
        public String timeZoneId;
        public EventType eventType;
        public String customType;
        public String hostName;
        public String cohostName;
        public String eventCode;
        public File eventImage;
        public String displayCode;
        public boolean isOver;
        public boolean isStarted;
        public boolean isOtherType;
        public boolean showsRequirement;
        public String requirementLabel;
        public String dateRange;
        public int regionIndex;
        public int zoneIndex;
        public boolean zoneByRegion;
    }
}
