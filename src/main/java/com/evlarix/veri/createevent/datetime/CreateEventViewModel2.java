/*
 * Drives a multi-step create-event wizard (type, then name and code, then date, then an optional
 * email step, then a created screen) and holds the in-progress EventDraft across those steps.
 * Public confirm and save methods validate input, fill the draft and call advanceStep, which moves
 * the step field forward and emits a NavAction on the navigation LiveData for the screen to
 * follow. Server work goes through the data repository's callbacks, and the results are published
 * on LiveData: loading, errorMessage, eventTypes, image file, and the InviteState holders for the
 * invite code. The final save chains calls in order: an email update if one is needed, then
 * submitEvent, then image upload and the move to the created step.
 */
package com.evlarix.veri.createevent.datetime;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.EventTypesResponse;
import com.evlarix.veri.api.dto.HashResponse;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.CreateEventRequest;
import com.evlarix.veri.api.model.EventFilter;
import com.evlarix.veri.api.model.NotificationSettings;
import com.evlarix.veri.misc.TimeZoneProvider;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.EventType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class CreateEventViewModel2 extends ViewModel {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^([^@\\s]+)@((?:[-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,})$");
    final String TAG = "CreateEventViewModel";
    private final String flowName = "create event flow";
    /**
     * Error message from createEvent that is compared case-insensitively to pick the "code already
     * taken" text over the generic one.
     */
    private final String hashTakenErrorCode = "HASH_ALREADY_TAKEN";

    private AppComponents dependencies;
    private MutableLiveData<TimeZoneProvider> timeZoneData = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<NavAction>> navigation = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<InviteGuestsRequest>> inviteGuestsEvent = new MutableLiveData<>();
    private MutableLiveData<Map<String, EventType>> eventTypes = new MutableLiveData<>();
    private DefaultImageHandler imageHandler;

    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private MutableLiveData<File> imageFile = new MutableLiveData<>();

    /**
     * LiveData for the invite code: the generated hash, a loading flag and the availability
     * status; written by generateEventHash and checkEventCode.
     */
    private InviteState inviteState;
    /**
     * Last server-generated code; confirmEventDetails compares the entered code with it to detect
     * an edit.
     */
    private String eventHash;
    /**
     * Gate for confirmEventDetails. It is set true only when a hash is generated or a code search
     * finds no match, and reset to false when a new check starts.
     */
    private boolean codeAvailable;
    /**
     * Set by a successful createEvent or by setCreatedEvent; updateImage, inviteGuests and
     * trackUpdateImage dereference it, so they need it set first.
     */
    private Event savedEvent;
    private EventDraft draft;
    /**
     * Current wizard position; it starts at STEP_TYPE and changes only through advanceStep,
     * navigateBack and setStep.
     */
    private CreateStep step;

    SimpleDateFormat timeFormat;

    /**
     * Once dismiss() sets this, requestEventHash stops starting new hash lookups.
     */
    public boolean dismissed;

    /**
     * Navigation commands for the screen: one per step, plus NAV_BACK for leaving a step backward
     * and NAV_FINISH for closing from the created screen.
     */
    public enum NavAction {
        NAV_BACK,
        NAV_FINISH,
        NAV_TYPE,
        NAV_NAME,
        NAV_DATE,
        NAV_EMAIL,
        NAV_CREATED
    }

    /**
     * Each step carries the NavAction emitted when it becomes current and the number shown in the
     * "Step n of m" subtitle.
     */
    public enum CreateStep {
        STEP_TYPE("step_type_tag", NavAction.NAV_TYPE, 1),
        STEP_NAME("step_name_tag", NavAction.NAV_NAME, 2),
        STEP_DATE("step_date_tag", NavAction.NAV_DATE, 3),
        STEP_EMAIL("step_email_tag", NavAction.NAV_EMAIL, 4),
        STEP_CREATED("step_created", NavAction.NAV_CREATED, 5);

        private String tag;
        private NavAction navTarget;
        private int stepNumber;

        CreateStep(String tag, NavAction target, int step) {
            this.tag = tag;
            this.navTarget = target;
            this.stepNumber = step;
        }

        public NavAction getNavTarget() {
            return navTarget;
        }

        public String getTag() {
            return tag;
        }

        public int getStepNumber() {
            return stepNumber;
        }
    }

    /**
     * Mutable form state for the whole wizard, stored as public fields. Times are in milliseconds
     * and are converted to seconds only when sent or displayed.
     */
    public static class EventDraft implements Parcelable {
        public static final Creator<EventDraft> CREATOR = new Creator<EventDraft>() {
            @Override
            public EventDraft createFromParcel(Parcel in) {
                return new EventDraft(in);
            }

            @Override
            public EventDraft[] newArray(int size) {
                return new EventDraft[size];
            }
        };
        public String name;
        public EventType eventType;
        public long startTime;
        public long endTime;
        public String timeZone;
        public String host;
        public String cohost;
        public boolean showCohost;
        public String email;
        public String customTypeName;
        public boolean allowGuests;
        public boolean isSaved = false;
        public String eventCode;

        public EventDraft() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, with booleans stored as one
         * byte each (non-zero means true). Reordering one side without the other would shift every
         * later field.
         */
        protected EventDraft(Parcel in) {
            name = in.readString();
            eventType = in.readParcelable(EventType.class.getClassLoader());
            startTime = in.readLong();
            endTime = in.readLong();
            timeZone = in.readString();
            host = in.readString();
            cohost = in.readString();
            showCohost = in.readByte() != 0;
            email = in.readString();
            customTypeName = in.readString();
            allowGuests = in.readByte() != 0;
            isSaved = in.readByte() != 0;
            eventCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeParcelable(eventType, flags);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeString(timeZone);
            dest.writeString(host);
            dest.writeString(cohost);
            dest.writeByte((byte) (showCohost ? 1 : 0));
            dest.writeString(email);
            dest.writeString(customTypeName);
            dest.writeByte((byte) (allowGuests ? 1 : 0));
            dest.writeByte((byte) (isSaved ? 1 : 0));
            dest.writeString(eventCode);
        }
    }

    /**
     * Starts three independent loads: event types from the repository, image paths in the handler,
     * and the device time zone on a worker thread. loading stays true until the event-type
     * callback finishes, whether it succeeds or fails.
     */
    public CreateEventViewModel2(final AppComponents dependencies, DefaultImageHandler imageHandler) {
        this.dependencies = dependencies;
        inviteState = new InviteState();
        this.imageHandler = imageHandler;
        timeFormat = new SimpleDateFormat("h:mm a");
        this.draft = new EventDraft();
        step = CreateStep.STEP_TYPE;
        loading.setValue(true);

        dependencies.getDataRepo().getEventTypes(new Callback<EventTypesResponse>() {
            @Override
            public void onError(String message) {
                VeriLog.logError(TAG, "error loading event types: " + message);
                loading.setValue(false);
            }

            @Override
            public void onSuccess(EventTypesResponse response, Object... args) {
                // The "wedding" entry becomes the initial type. setEventType also builds the draft
                // title, which is empty at this point because no host is set yet.
                EventType wedding = response.eventTypes.get("wedding");
                setEventType(wedding, null);
                eventTypes.setValue(response.eventTypes);
                // Navigation to the first step is emitted only after the types map is published,
                // so the type screen has data to show.
                navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(step.getNavTarget()));
                loading.setValue(false);
            }
        });

        imageHandler.loadImagePaths();

        // Resolve the device time zone off the main thread and post it to observers
        Runnable timeZoneLookup = new Runnable() {
            @Override
            public void run() {
                TimeZone defaultTz = TimeZone.getDefault();
                dependencies.getTimeZones().setTimeZone(defaultTz);
                // Uses postValue because this runs on the worker thread; setValue is only allowed
                // on the main thread.
                timeZoneData.postValue(dependencies.getTimeZones());
            }
        };

        new Thread(timeZoneLookup).start();
    }

    /**
     * Moves one step forward and always emits the new step's NavAction. STEP_CREATED has no case,
     * so calling it there re-emits NAV_CREATED without changing the step.
     */
    private void advanceStep() {
        switch (step) {
            case STEP_TYPE: {
                step = CreateStep.STEP_NAME;
                break;
            }
            case STEP_NAME: {
                step = CreateStep.STEP_DATE;
                break;
            }
            case STEP_DATE: {
                // A valid email already on file skips the email step
                if (isEmailValid()) {
                    step = CreateStep.STEP_CREATED;
                } else {
                    step = CreateStep.STEP_EMAIL;
                }
                break;
            }
            case STEP_EMAIL: {
                step = CreateStep.STEP_CREATED;
                break;
            }
        }
        navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(step.getNavTarget()));
    }

    /**
     * Builds the create request from the draft. Callers set loading to true first, and each
     * callback outcome sets it back to false.
     */
    private void submitEvent() {
        final CreateEventRequest request = new CreateEventRequest();
        // The draft holds milliseconds and the request takes seconds, so 1_700_000_000_123 ms
        // becomes 1_700_000_000 after integer division.
        request.startTime = draft.startTime / 1000L;
        request.endTime = draft.endTime / 1000L;
        // For the "other" type (in any letter case) the user's custom name is sent in place of the
        // type name.
        request.type = (draft.eventType.name.equalsIgnoreCase("other")) ?
                draft.customTypeName : draft.eventType.name;
        request.timeZone = draft.timeZone;
        request.name = draft.name;
        request.hash = draft.eventCode;
        // The host is always the first entry; a cohost is appended only when it is non-null and
        // non-empty.
        request.hostNames = new ArrayList<>();
        request.hostNames.add(draft.host);
        if (draft.cohost != null && !draft.cohost.isEmpty()) {
            request.hostNames.add(draft.cohost);
        }

        VeriLog.logInfo(TAG, "about to post event, email on account: " + draft.email);
        VeriLog.logInfo(TAG, request.toString());

        dependencies.getDataRepo().createEvent(request, new Callback<Event>() {
            @Override
            public void onError(String message) {
                // Only the hash-taken code gets its own message; any other error falls back to the
                // generic text. Both leave the step unchanged.
                if (message.equalsIgnoreCase(hashTakenErrorCode)) {
                    errorMessage.setValue("This event code is already taken. " +
                            "Please navigate back and try a different one!");
                } else {
                    errorMessage.setValue("Oops! Something went wrong. Please try again later.");
                }
                loading.setValue(false);
            }

            @Override
            public void onSuccess(Event response, Object... args) {

                Analytics.track(new AnalyticsEvent.Builder()
                        .setEventName("Create Event")
                        .addProperty("eventType", draft.eventType.name)
                        .addProperty("daysUntilEvent", AppUtils.daysUntilEvent(response))
                        .addProperty("eventLengthHours", AppUtils.getEventDurationHours
                                (response))
                        .addProperty("eventID", response.id)
                        .build());

                // The success text reuses the errorMessage channel.
                errorMessage.setValue("Event Saved!");
                savedEvent = response;

                // The cached default-image file is published and uploaded against the new event id
                // before the wizard moves to the created step.
                File file = imageHandler.getImageFile();
                imageFile.setValue(file);

                dependencies.getPlatformUtils().uploadEventImage(dependencies.getStorage(),
                        file, savedEvent.id);

                // The step here is either STEP_DATE with a valid email or STEP_EMAIL, so both
                // paths land on STEP_CREATED.
                advanceStep();

                loading.setValue(false);
            }
        });
    }

    /**
     * Saves the draft email to the user's settings first and submits the event only after that
     * update succeeds. A failure clears loading and shows the generic error without creating the
     * event.
     */
    private void confirmEmail() {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("confirm email")
                .setActionSource(flowName)
                .addProperty("eventType", draft.eventType.name)
                .build());

        AccountData account = dependencies.getUserRepo().getAccount();

        // The name and notification flags are copied from the stored account so that only the
        // email changes in the update.
        NotificationSettings update = new NotificationSettings();
        update.name = account.name;
        update.notifyOnUpload = account.notifyOnUpload;
        update.wifiOnly = account.wifiOnly;
        update.email = draft.email;

        dependencies.getDataRepo().updateUserSettings(update, new Callback<UserProfile>() {
            @Override
            public void onError(String message) {
                loading.setValue(false);
                errorMessage.setValue("Oops! Something went wrong. Please try again later.");
            }

            @Override
            public void onSuccess(UserProfile response, Object... args) {
                // The local account is refreshed from the server response before the event is
                // submitted.
                dependencies.getUserRepo().setAccountFromLogin(response, null, false);
                submitEvent();
            }
        });
    }

    /**
     * Asks the server for a code built from the current type and host names, and publishes the
     * result to InviteState. Success marks the code available; failure marks it unavailable.
     */
    private void generateEventHash(String host, String cohost) {
        EventFilter filter = new EventFilter();
        filter.type = draft.eventType.name;
        List<String> hostNames = new ArrayList<>();
        hostNames.add(host);
        // Only a null cohost is left out, so an empty string is still sent as a host name here,
        // unlike in submitEvent.
        if (cohost != null) {
            hostNames.add(cohost);
        }
        filter.hostNames = hostNames;

        inviteState.getLoading().setValue(true);
        dependencies.getDataRepo().fetchEventHash(filter, new Callback<HashResponse>() {
            @Override
            public void onError(String message) {
                codeAvailable = false;
                inviteState.getLoading().setValue(false);
                VeriLog.logError(TAG, "error auto-generating hash: " + message);
                inviteState.getStatus()
                        .setValue(new CodeAvailability(false, "Error generating event code"));

            }

            @Override
            public void onSuccess(HashResponse response, Object... args) {
                codeAvailable = true;
                eventHash = response.hash;
                inviteState.getHash().setValue(response.hash);
                inviteState.getLoading().setValue(false);
                inviteState.getStatus()
                        .setValue(new CodeAvailability(true, "Your Invite Code Is Available"));
            }
        });

    }

    /**
     * The only local rule is a non-null code of six or more characters: "abc12" (5) fails and
     * "abc123" passes. The server check in checkEventCode is separate.
     */
    private boolean isValidCode(String code) {
        return (code != null && code.length() >= 6);
    }

    /**
     * Shows the message and also records it as an analytics error event, unlike setting
     * errorMessage directly.
     */
    private void showError(String error) {
        errorMessage.setValue(error);

        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Error Message Displayed")
                .addProperty("message", error)
                .addProperty("errorSource", "create event confirm details")
                .build());
    }

    /**
     * Stores the date step's values, then either creates the event right away when a valid email
     * is already on the draft or moves to the email step.
     */
    public void saveEventInfo(long start, long end, String timeZone) {

        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("save event info")
                .setActionSource(flowName)
                .addProperty("eventType", this.draft.eventType.name)
                .build());

        this.draft.startTime = start;
        this.draft.endTime = end;
        this.draft.timeZone = timeZone;

        if (isEmailValid()) {
            loading.setValue(true);
            submitEvent();
        } else {
            advanceStep();
        }
    }

    /**
     * Sets the step without emitting navigation, so the caller is responsible for showing the
     * matching screen.
     */
    public void setStep(CreateStep createStep) {
        step = createStep;
    }

    public void setDraft(EventDraft draft) {
        this.draft = draft;
    }

    public void setCreatedEvent(Event event) {
        savedEvent = event;
    }

    /**
     * Tracks only an actual change, compared case-insensitively with the current draft type, so
     * draft.eventType must already be set.
     */
    public void trackEventTypeSelection(EventType type) {
        if (!type.name.equalsIgnoreCase(draft.eventType.name)) {

            Analytics.track(new AnalyticsEvent.Builder()
                    .setEventName("Create Event Interaction")
                    .setAction("select event type")
                    .setActionSource(flowName)
                    .addProperty("eventType", type.name)
                    .build());
        }
    }

    /**
     * Also rebuilds the default title from the current host names, so the title follows the type.
     * Only cohost mode 3 clears showCohost.
     */
    public void setEventType(EventType type, String customType) {
        this.draft.eventType = type;
        this.draft.customTypeName = customType;
        this.draft.name = buildEventTitle(this.draft.host, this.draft.cohost);
        this.draft.showCohost = (type.cohostMode != 3);
    }

    /**
     * The "other" type needs a non-empty custom name. Otherwise the type is applied, a code is
     * requested, the wizard advances to the name step, and a default image is fetched for the
     * type.
     */
    public void confirmEventType(final EventType type, final String customName,
                                 boolean allowGuests) {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("confirm event type")
                .setActionSource(flowName)
                .addProperty("eventType", type.name)
                .build());

        this.draft.allowGuests = allowGuests;

        if (type.name.equalsIgnoreCase("other") && (customName == null || customName.isEmpty())) {
            errorMessage.setValue("Please set the event name");
        } else {
            // setEventType runs before generateEventHash, which reads draft.eventType.name for the
            // request filter.
            setEventType(type, customName);

            generateEventHash(draft.host, draft.cohost);
            advanceStep();

            // The image key is the type name lower-cased with all whitespace removed; for example
            // "Baby Shower" becomes "babyshower".
            String eventType = this.draft.eventType.name.toLowerCase().replaceAll("\\s", "");

            imageHandler.loadDefaultImage(eventType);
        }
    }

    /**
     * Uploads the new image against the created event's id, so savedEvent must be set.
     */
    public void updateImage(File file) {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("update image")
                .setActionSource(flowName)
                .addProperty("eventType", this.draft.eventType.name)
                .build());

        AppUtils.uploadEventPhoto(dependencies.getStorage(), file, savedEvent.id, null);
    }

    public void setCodeAvailable(Boolean available) {
        this.codeAvailable = available;
    }

    /**
     * Codes that pass the length rule are checked against a server search. An empty or null result
     * means the code is free; any match, or an error, marks it unavailable.
     */
    public void checkEventCode(String code) {
        if (isValidCode(code)) {
            // Resetting to false before the request means confirmEventDetails rejects the code
            // until the search confirms it is free.
            codeAvailable = false;
            inviteState.getLoading().setValue(true);

            dependencies.getDataRepo().searchEvents(code, false, new Callback<List<Event>>() {
                @Override
                public void onError(String message) {
                    inviteState.getLoading().setValue(false);
                    inviteState.getStatus()
                            .setValue(new CodeAvailability(false,
                                    "Oops! This event code is not available."));
                    errorMessage.setValue("Error contacting server, please try again later.");
                }

                @Override
                public void onSuccess(List<Event> response, Object... args) {
                    inviteState.getLoading().setValue(false);

                    if (response == null || response.isEmpty()) {
                        codeAvailable = true;
                        inviteState.getStatus()
                                .setValue(new CodeAvailability(true, "Your Invite Code Is Available"));
                    } else {
                        inviteState.getStatus()
                                .setValue(new CodeAvailability(false,
                                        "Oops! This event code is not available."));
                    }
                }
            });
        } else {
            inviteState.getStatus()
                    .setValue(new CodeAvailability(false, "Code must be at least 6 characters"));
        }
    }

    /**
     * Ignored after dismiss(), so no new hash request starts and no further InviteState updates
     * come from it.
     */
    public void requestEventHash(String host, String cohost) {
        if (!dismissed) {
            generateEventHash(host, cohost);
        }
    }

    /**
     * Checks run in order and only the first failing one is reported. Cohost mode 1 also requires a
     * cohost.
     */
    public void confirmEventDetails(String host, String cohost, String name, String eventCode) {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("confirm event details")
                .setActionSource(flowName)
                .addProperty("eventType", this.draft.eventType.name)
                .build());

        // The cohost is required only when the type's cohostMode is 1.
        if (host == null || host.isEmpty()) {
            showError("Please set a host");
        } else if (this.draft.eventType.cohostMode == 1 && (cohost == null || cohost.isEmpty())) {
            showError("Please set a cohost");
        } else if (name == null || name.isEmpty()) {
            showError("Please set an event name");
        } else if (!isValidCode(eventCode) || !codeAvailable) {
            showError("Invalid event code");
        } else {
            // The edit is tracked when any field differs from the draft, ignoring case, with a
            // null cohost treated as "". A null eventHash always counts as a difference because
            // equalsIgnoreCase(null) is false.
            if (!host.equalsIgnoreCase(draft.host) ||
                    !((cohost == null) ? "" : cohost).equalsIgnoreCase((draft.cohost == null) ? "" : draft.cohost) ||
                    !name.equalsIgnoreCase(draft.name) ||
                    !eventCode.equalsIgnoreCase(eventHash)) {
                Analytics.track(new AnalyticsEvent.Builder()
                        .setEventName("Create Event Interaction")
                        .setAction("edit event details")
                        .setActionSource(flowName)
                        .addProperty("eventType", this.draft.eventType.name)
                        .build());
            }
            // The draft is overwritten only after every check passes, so a rejected entry leaves
            // the earlier values in place.
            this.draft.host = host;
            this.draft.cohost = cohost;
            this.draft.name = name;
            this.draft.eventCode = eventCode;
            advanceStep();
        }
    }

    public void trackEuSelection(boolean selected) {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction((selected) ? "select EU" : "deselect EU")
                .setActionSource(flowName)
                .build());
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Builds a default title from the first word of each host name and the capitalised type (or
     * the custom name for "other"). For example, hosts "Aa Bb" and "Cc Dd" with type "wedding"
     * give "Aa & Cc's Wedding", and host "Aa Bb" alone gives "Aa's Wedding".
     */
    public String buildEventTitle(String host, String cohost) {
        String base = "";
        String hostFirstName = "";
        String cohostFirstName = "";

        if (host != null) {
            // Splitting "" or a name starting with a space yields "" as the first part, so that
            // host adds no first name.
            String[] hostParts = host.split(" ");
            hostFirstName = (hostParts.length > 0) ? hostParts[0] : "";
        }

        if (cohost != null) {
            String[] cohostParts = cohost.split(" ");
            cohostFirstName = (cohostParts.length > 0) ? cohostParts[0] : "";
        }

        // It reads draft.eventType and draft.customTypeName, so setEventType assigns both before
        // calling this.
        String name = this.draft.eventType.name;
        if (this.draft.eventType.name.equalsIgnoreCase("other")) {
            name = draft.customTypeName;
        }
        if (name != null && !name.isEmpty()) {
            // Only the first letter is upper-cased and the rest is kept as is, so "baby shower"
            // becomes "Baby shower".
            String typeName = name.substring(0, 1).toUpperCase() + name.substring(1);
            // Without any host names the title stays empty
            if (!hostFirstName.isEmpty() || !cohostFirstName.isEmpty()) {
                if (cohostFirstName.isEmpty()) {
                    base = hostFirstName + "'s " + typeName;
                } else {
                    base = hostFirstName + " & " + cohostFirstName + "'s " + typeName;
                }
            }
        }
        return base;
    }

    public void setHost(String host) {
        draft.host = host;
    }

    public MutableLiveData<TimeZoneProvider> getTimeZoneData() {
        return timeZoneData;
    }

    public void setEmail(String email) {
        draft.email = email;
    }

    /**
     * A valid email starts the chain of settings update, event creation and created step. An
     * invalid one only shows an error, and the draft keeps the entered value.
     */
    public void submitEmail(String email) {
        draft.email = email;

        if (isEmailValid()) {
            loading.setValue(true);
            confirmEmail();
        } else {
            errorMessage.setValue("Please enter a valid email");
        }
    }

    public MutableLiveData<File> getImageFile() {
        return imageFile;
    }


    public void setEventHash(String code) {
        eventHash = code;
    }

    public InviteState getInviteState() {
        return inviteState;
    }

    public LiveData<com.evlarix.veri.viewmodel.Event<InviteGuestsRequest>> getInviteGuests() {
        return inviteGuestsEvent;
    }

    /**
     * On the created step it shows the start time in the draft's zone, with milliseconds converted
     * to seconds; otherwise it shows progress.
     */
    public String getSubtitle() {
        if (step.equals(CreateStep.STEP_CREATED)) {
            String startTime = AppUtils.formatTimeWithZone(TimeZone.getTimeZone(draft.timeZone),
                    (draft.startTime / 1000L));
            return "Sharing starts " + startTime;
        } else {
            // With a valid email the email step is skipped, so the total drops to 3. For example,
            // STEP_DATE without an email reads "Step 3 of 4".
            int numSteps = (isEmailValid()) ? 3 : 4;
            return "Step " + step.getStepNumber() + " of " + numSteps;
        }
    }

    public String getTitle() {
        if (step.equals(CreateStep.STEP_CREATED)) {
            return draft.name;
        }
        return "Create Event";
    }

    /**
     * "Save Event" appears wherever the next tap submits: at the date step when the email is
     * already valid, and at the email step.
     */
    public String getNextButtonLabel() {
        switch (step) {
            default: {
                return "Next";
            }
            case STEP_DATE: {
                if (isEmailValid()) {
                    return "Save Event";
                } else {
                    return "Next";
                }
            }
            case STEP_EMAIL: {
                return "Save Event";
            }
        }
    }

    public CreateStep getStep() {
        return step;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<NavAction>> getNavigation() {
        return navigation;
    }

    public LiveData<Map<String, EventType>> getEventTypes() {
        return eventTypes;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void dismiss() {
        dismissed = true;
    }

    public String getHost() {
        return draft.host;
    }

    public String getEmail() {
        return draft.email;
    }

    public EventDraft getDraft() {
        return draft;
    }

    /**
     * Null and empty are rejected before the pattern runs; the same check decides step skipping,
     * labels and submission.
     */
    public boolean isEmailValid() {
        return (draft.email != null && !draft.email.isEmpty() &&
                EMAIL_PATTERN.matcher(draft.email).matches());
    }

    /**
     * Requests a guest invite for the saved event with source "create event" and inviting enabled;
     * savedEvent must be set.
     */
    public void inviteGuests() {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("invite guests initiated")
                .setActionSource(flowName)
                .addProperty("eventType", this.savedEvent.type)
                .build());

        inviteGuestsEvent.setValue(new com.evlarix.veri.viewmodel.Event<>(new InviteGuestsRequest(savedEvent.id, "create event", true)));
    }

    public void trackUpdateImage() {
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Create Event Interaction")
                .setAction("update image initiated")
                .setActionSource(flowName)
                .addProperty("eventType", this.savedEvent.type)
                .build());
    }

    /**
     * Steps back one screen. STEP_TYPE has no case, so it leaves the step as is and emits
     * NAV_BACK. On STEP_CREATED the step also stays, and NAV_FINISH is emitted to close the
     * wizard.
     */
    public void navigateBack() {
        NavAction action = NavAction.NAV_BACK;
        switch (step) {
            case STEP_NAME: {
                step = CreateStep.STEP_TYPE;
                break;
            }
            case STEP_DATE: {
                step = CreateStep.STEP_NAME;
                break;
            }
            case STEP_EMAIL: {
                step = CreateStep.STEP_DATE;
                break;
            }
            case STEP_CREATED: {
                action = NavAction.NAV_FINISH;
                break;
            }
        }
        navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(action));
    }

    /**
     * Returns a fixed "cropped" path in the cache directory, so each call points at the same file.
     */
    public File getCroppedImageFile() {
        return new File(dependencies.getCacheDirs().getCacheDir(), "cropped");
    }

    public boolean isCodeAvailable() {
        return codeAvailable;
    }

    public Event getCreatedEvent() {
        return savedEvent;
    }

    public String getEventHash() {
        return eventHash;
    }

    /**
     * Inner, non-static class, so each instance holds a reference to the view model that created
     * it.
     */
    public class InviteGuestsRequest {
        public boolean canInvite;
        public long eventId;
        public String source;

        public InviteGuestsRequest(long id, String source, boolean canInvite) {
            this.canInvite = canInvite;
            this.eventId = id;
            this.source = source;
        }
    }
}
