/*
 * Drives a multi-step create-event wizard: type, details, date, an optional email step, then the
 * created state. Each confirm or save method checks its input, records a "Create Event
 * Interaction" analytics event, writes the values into the shared EventDraft and calls
 * advanceStep, which picks the next CreateStep and hands its NavAction to navigation. Whether the
 * draft already holds a valid email decides whether the email step is skipped, which label and
 * button text are shown, and whether saveEventInfo submits right away. Repository calls receive
 * callbacks built with this view model, and the constructor starts loading event types, default
 * images and the time zone at once.
 */
package com.evlarix.veri.createevent.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.z;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.Utils;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.api.request.CreateEventRequest;
import com.evlarix.veri.api.request.HostsRequest;
import com.evlarix.veri.api.request.UserSettingsRequest;
import com.evlarix.veri.misc.TimeZoneSource;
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
    /**
     * Once lockHashGeneration sets this, updateHostsIfNeeded stops requesting new hashes; nothing
     * here sets it back to false.
     */
    public boolean hashGenerationLocked;
    /**
     * Compared with the entered code in confirmEventDetails to decide whether an "edit event
     * details" interaction is tracked; it is not compared with draft.eventCode.
     */
    String originalCode;

    /**
     * Holds everything entered so far; setDraft replaces it as a whole, and every step method
     * reads it, so it must be non-null.
     */
    EventDraft draft;
    /**
     * Read by updateImage, inviteGuests and trackUpdateImageInitiated for its id and eventType, so
     * setEvent must be called before any of them.
     */
    Event event;
    ServiceLocator serviceLocator;
    z<Map<String, EventType>> eventTypes = new z<>();
    StatusHolder statusHolder;
    SimpleDateFormat timeFormat;
    /**
     * Current wizard position, starting at STEP_TYPE; only advanceStep, navigateBack and setStep
     * change it.
     */
    CreateStep step;
    /**
     * Set to false at the start of every checkEventCode request, and confirmEventDetails requires
     * it to be true.
     */
    boolean codeAvailable;

    z<Boolean> canProceed = new z<>();

    private z<com.evlarix.veri.viewmodel.Event<InviteNavigation>> inviteNavigation = new z<>();

    z<String> errorMessage = new z<>();

    z<com.evlarix.veri.viewmodel.Event<NavAction>> navigation = new z<>();
    z<File> imageFile = new z<>();
    z<TimeZoneSource> timeZoneSource = new z<>();
    DefaultImageHandler imageHandler;
    final String tag = "CreateEventViewModel";
    private final String flowName = "create event flow";
    private final String hashAlreadyTakenCode = "HASH_ALREADY_TAKEN";
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^([^@\\s]+)@((?:[-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,})$");


    public enum NavAction {
        NAV_BACK, NAV_FINISH, NAV_TYPE, NAV_NAME, NAV_DATE, NAV_EMAIL, NAV_CREATED
    }

    /**
     * Each step carries a tag, the NavAction that advanceStep or setStep-driven navigation emits
     * when it becomes current, and the 1-based number getStepLabel shows.
     */
    public enum CreateStep {
        STEP_TYPE("step_type_tag", NavAction.NAV_TYPE, 1),
        STEP_NAME("step_name_tag", NavAction.NAV_NAME, 2),
        STEP_DATE("step_date_tag", NavAction.NAV_DATE, 3),
        STEP_EMAIL("step_email_tag", NavAction.NAV_EMAIL, 4),
        STEP_CREATED("step_created", NavAction.NAV_CREATED, 5);

        private String tag;
        private NavAction navAction;
        private int stepNumber;

        CreateStep(String tag, NavAction navAction, int stepNumber) {
            this.tag = tag;
            this.navAction = navAction;
            this.stepNumber = stepNumber;
        }

        public NavAction getNavAction() { return navAction; }
        public int getStepNumber() { return stepNumber; }
        public String getTag() { return tag; }
    }

    /**
     * The mutable event being built; startTime and endTime are milliseconds since the epoch, and
     * submitEvent divides both by 1000. The Parcel constructor must read fields in exactly the
     * order writeToParcel writes them, or every later field is misread.
     */
    public static class EventDraft implements Parcelable {
        public String eventName;
        public EventType eventType;
        public long startTime;
        public long endTime;
        public String timeZone;
        public String hostName;
        public String cohostName;
        public boolean cohostEnabled;
        public String email;
        public String customTypeName;
        public boolean confirmed;
        public boolean reviewed = false;
        public String eventCode;


        public EventDraft() {
        }
        protected EventDraft(Parcel in) {
            eventName = in.readString();
            eventType = in.readParcelable(EventType.class.getClassLoader());
            startTime = in.readLong();
            endTime = in.readLong();
            timeZone = in.readString();
            hostName = in.readString();
            cohostName = in.readString();
            // Booleans travel as one byte, written as 1 or 0; any nonzero byte reads back as true.
            cohostEnabled = in.readByte() != 0;
            email = in.readString();
            customTypeName = in.readString();
            confirmed = in.readByte() != 0;
            reviewed = in.readByte() != 0;
            eventCode = in.readString();
        }

        public static final Creator<EventDraft> CREATOR = new EventDraftCreator();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventName);
            dest.writeParcelable(eventType, flags);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeString(timeZone);
            dest.writeString(hostName);
            dest.writeString(cohostName);
            dest.writeByte((byte) (cohostEnabled ? 1 : 0));
            dest.writeString(email);
            dest.writeString(customTypeName);
            dest.writeByte((byte) (confirmed ? 1 : 0));
            dest.writeByte((byte) (reviewed ? 1 : 0));
            dest.writeString(eventCode);
        }
    }

    /**
     * Leaves the draft empty at STEP_TYPE with canProceed true; event types and default images are
     * requested here so they can arrive before the first screen needs them.
     */
    public CreateEventViewModel2(ServiceLocator serviceLocator, DefaultImageHandler imageHandler) {
        this.serviceLocator = serviceLocator;
        statusHolder = new StatusHolder();
        this.imageHandler = imageHandler;
        timeFormat = new SimpleDateFormat("h:mm a");
        draft = new EventDraft();
        step = CreateStep.STEP_TYPE;
        canProceed.b(true);

        /* start fetching the event types so they are ready when the first fragment calls getEventTypesLiveData() */
        serviceLocator.getDbRepo().fetchEventTypes(new EventTypesCallback(this));

        /* start fetching default images so they are ready when an event type is selected */
        imageHandler.fetchDefaultImages();

        // Runs on a separate thread so the constructor returns without waiting; the updater is
        // given this view model.
        TimeZoneUpdater tzUpdater = new TimeZoneUpdater(this, serviceLocator);
        new Thread(tzUpdater).start();
    }

    /**
     * Copies the draft into a CreateEventRequest and sends it; the draft's eventType must already
     * be set, because its name is read.
     */
    final void submitEvent() {
        CreateEventRequest newEvent = new CreateEventRequest();

        // convert milliseconds from unix epoch to seconds
        newEvent.startTime = this.draft.startTime / 1000;
        // Integer division drops the milliseconds, so 90500 ms becomes 90 s.
        newEvent.endTime = this.draft.endTime / 1000;
        // A type named "other" in any letter case is replaced by the user's customTypeName.
        newEvent.type = this.draft.eventType.name.equalsIgnoreCase("other") ? this.draft.customTypeName : this.draft.eventType.name;
        newEvent.timeZone = this.draft.timeZone;
        newEvent.name = this.draft.eventName;
        newEvent.code = this.draft.eventCode;
        // The host name is always the first entry; the cohost is added only when it is non-null
        // and non-empty, so the list holds one or two names.
        newEvent.hosts = new ArrayList<>();
        newEvent.hosts.add(this.draft.hostName);
        if (this.draft.cohostName != null && !this.draft.cohostName.isEmpty()) {
            newEvent.hosts.add(this.draft.cohostName);
        }

        // perform api call
        AppLogger.logInfo("CreateEventViewModel", "about to post event, email on account: " + this.draft.email);
        AppLogger.logInfo("CreateEventViewModel", newEvent.toString());

        // The outcome is handled by CreateEventCallback, which is constructed with this view
        // model.
        serviceLocator.getDbRepo().createEvent(newEvent, new CreateEventCallback(this));
    }

    public void setStep(CreateStep step) {
        this.step = step;
    }

    public void setDraft(EventDraft draft) {
        this.draft = draft;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * STEP_DATE falls through to the STEP_EMAIL case when the email is valid, so the date step
     * goes straight to STEP_CREATED. STEP_CREATED has no case, so the step stays the same and
     * NAV_CREATED is emitted again.
     */
    final void advanceStep() {
        switch (this.step) {
            case STEP_TYPE:
                setStep(CreateStep.STEP_NAME);
                break;
            case STEP_NAME:
                setStep(CreateStep.STEP_DATE);
                break;
            case STEP_DATE:
                if(!isEmailValid()){
                    setStep(CreateStep.STEP_EMAIL);
                    break;
                }
                // with a valid email already set, the email step is skipped
            case STEP_EMAIL:
                setStep(CreateStep.STEP_CREATED);
                break;
        }
        // The current step's NavAction is emitted after the switch in every case, including when
        // the step did not change.
        navigation.b(new com.evlarix.veri.viewmodel.Event<>(step.getNavAction()));
    }

    /**
     * Tracks only a change of selection: the new name is compared with draft.eventType ignoring
     * case, so draft.eventType must be set beforehand. The draft itself is not changed here.
     */
    public void onEventTypeSelected(EventType eventType) {
        if (!eventType.name.equalsIgnoreCase(draft.eventType.name)) {
            TrackedEvent.Builder builder = new TrackedEvent.Builder();
            builder.setEventName("Create Event Interaction");
            builder.setAction("select event type");
            builder.setActionSource("create event flow");
            builder.putProperty("eventType", eventType.name);
            Analytics2.track(builder.build());
        }
    }

    /**
     * Rebuilds the event name from the current host names with the new type. The cohost option is
     * turned off only for hostType 3.
     */
    public void setEventType(EventType type, String typeName) {
        draft.eventType = type;
        draft.customTypeName = typeName;
        draft.eventName = buildEventTitle(draft.hostName, draft.cohostName);
        draft.cohostEnabled = type.hostType != 3;
    }

    /**
     * draft.confirmed is set even when validation fails. An "other" type with an empty custom name
     * shows an error and leaves the type, step and image unchanged.
     */
    public void confirmEventType(EventType selectedType, String customTypeName, boolean confirmed) {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("confirm event type");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", selectedType.name);
        Analytics2.track(builder.build());

        draft.confirmed = confirmed;
        if(selectedType.name.equalsIgnoreCase("other") &&
                (customTypeName == null || customTypeName.isEmpty())){
            errorMessage.b("Please set the event name");
        } else {
            setEventType(selectedType, customTypeName);
            // Must come after setEventType, because updateHosts puts draft.eventType.name into the
            // hash request.
            updateHosts(draft.hostName, draft.cohostName);
            advanceStep();

            /* now that an event type has been specified, initiate a download of a new default image */
            String tag = this.draft.eventType.name.toLowerCase().replaceAll("\\s","");
            imageHandler.loadRandomImage(tag);
        }
    }

    public void setCodeAvailable(Boolean codeAvailable){
        this.codeAvailable = codeAvailable;
    }

    /**
     * The email is stored even when it is invalid; only a valid one sets canProceed and sends the
     * settings update.
     */
    public void setEmail(String email){
        this.draft.email = email;
        if(isEmailValid()){
            canProceed.b(true);
            sendConfirmEmail();
        } else {
            errorMessage.b("Please enter a valid email");
        }
    }

    public String getToolbarTitle(){
        if(step.equals(CreateStep.STEP_CREATED)){
            return draft.eventName;
        } else {
            return "Create Event";
        }
    }

    public void setHostName(String name){
        this.draft.hostName = name;
    }

    /**
     * Sets errorMessage and also tracks the message with analytics, tagged with the
     * details-confirmation source.
     */
    private void showError(String errorMsg){
        errorMessage.b(errorMsg);
        TrackedEvent.Builder evtBuilder = new TrackedEvent.Builder();
        evtBuilder.setEventName("Error Message Displayed");
        evtBuilder.putProperty("message", errorMsg);
        evtBuilder.putProperty("errorSource", "create event confirm details");
        Analytics2.track(evtBuilder.build());
    }

    /**
     * Checks run in this order, and only the first failure is shown: host, then a cohost when
     * hostType is 1, then the name, then a code of at least six characters whose last availability
     * check succeeded. The draft is written only after all checks pass.
     */
    public void confirmEventDetails(String host, String cohost, String name, String code){
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("confirm event details");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", draft.eventType.name);
        Analytics2.track(builder.build());


        if(host != null && !host.isEmpty()){
            if(draft.eventType.hostType == 1 &&
                    (cohost == null || cohost.isEmpty())){
                showError("Please set a cohost");
            } else if(name == null || name.isEmpty()){
                showError("Please set an event name");
            } else if(!isValidCode(code) || !codeAvailable){
                showError("Invalid event code");
            } else {
                // Any difference, ignoring case, marks the details as edited; a null cohost counts
                // as "" on both sides. The code is compared with originalCode, so an originalCode
                // that was never set always counts as an edit.
                if (!host.equalsIgnoreCase(draft.hostName)
                        || !(cohost == null ? "" : cohost).equalsIgnoreCase(draft.cohostName == null ? "" : draft.cohostName)
                        || !name.equalsIgnoreCase(draft.eventName)
                        || !code.equalsIgnoreCase(originalCode)) {
                    TrackedEvent.Builder info = new TrackedEvent.Builder();
                    info.setEventName("Create Event Interaction");
                    info.setAction("edit event details");
                    info.setActionSource("create event flow");
                    info.putProperty("eventType", draft.eventType.name);
                    Analytics2.track(info.build());
                }

                // Values are stored as entered, so letter-case changes are kept even when no edit
                // was tracked.
                this.draft.hostName = host;
                this.draft.cohostName = cohost;
                this.draft.eventName = name;
                this.draft.eventCode = code;
                advanceStep();
            }
        } else {
            showError("Please set a host");
        }
    }

    public void trackEuSelection(boolean selected){
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction(selected ? "select EU" : "deselect EU");
        builder.setActionSource("create event flow");
        Analytics2.track(builder.build());
    }

    public void updateEmail(String email){
        this.draft.email = email;
    }

    /**
     * Lets the details screen refresh the generated hash as host names change, until
     * lockHashGeneration is called.
     */
    public void updateHostsIfNeeded(String host, String cohost){
        if(!hashGenerationLocked) {
            updateHosts(host, cohost);
        }
    }

    /**
     * STEP_TYPE has no case, so it emits NAV_BACK with the step unchanged. STEP_CREATED keeps its
     * step and emits NAV_FINISH instead.
     */
    public void navigateBack(){
        NavAction action = NavAction.NAV_BACK;
        switch (this.step){
            case STEP_EMAIL:
                setStep(CreateStep.STEP_DATE);
                break;
            case STEP_DATE:
                setStep(CreateStep.STEP_NAME);
                break;
            case STEP_NAME:
                setStep(CreateStep.STEP_TYPE);
                break;
            case STEP_CREATED:
                action = NavAction.NAV_FINISH;
                break;
        }
        navigation.b(new com.evlarix.veri.viewmodel.Event<>(action));
    }

    /**
     * Stores the times in milliseconds together with the zone ID. With a valid email already on
     * the draft, it submits without visiting the email step.
     */
    public void saveEventInfo(long startMillis, long endMillis, String timeZone) {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("save event info");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", draft.eventType.name);
        Analytics2.track(builder.build());

        draft.startTime = startMillis;
        draft.endTime = endMillis;
        draft.timeZone = timeZone;

        /* an email is already set, so the event is created right away */
        if(isEmailValid()){
            canProceed.b(true);
            submitEvent();
        } else {
            advanceStep();
        }
    }

    public void setOriginalCode(String originalCode){
        this.originalCode = originalCode;
    }

    /**
     * This is an inner, non-static class, so each instance keeps a reference to its view model.
     */
    public class InviteNavigation {
        public long eventId;
        public String source;
        public boolean autoInvite;

        public InviteNavigation(long eventId, String source, boolean autoInvite) {
            this.autoInvite = autoInvite;
            this.eventId = eventId;
            this.source = source;
        }
    }

    /**
     * The request carries the account's current notifyOnUpload and wifiOnly values alongside the
     * draft email; the account returned by the user repository must be non-null.
     */
    private void sendConfirmEmail() {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("confirm email");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", draft.eventType.name);
        Analytics2.track(builder.build());

        AccountData account = serviceLocator.getUserRepo().getAccount();

        UserSettingsRequest code = new UserSettingsRequest();
        code.notifyOnUpload = account.notifyOnUpload;
        code.wifiOnly = account.wifiOnly;
        code.email = this.draft.email;

        serviceLocator.getDbRepo().updateUserSettings(code, new SaveEventCallback(this));
    }

    /**
     * Unlike submitEvent, this adds the cohost whenever it is non-null, even when it is empty. The
     * loading flag is raised before the request, and nothing in this method clears it.
     */
    private void updateHosts(String host, String cohost){
        HostsRequest hosts = new HostsRequest();
        hosts.eventType = this.draft.eventType.name;

        List<String> names = new ArrayList<>();
        names.add(host);
        if (cohost != null) {
            names.add(cohost);
        }
        hosts.hosts = names;
        statusHolder.getLoadingLiveData().b(true);
        serviceLocator.getDbRepo().generateEventHash(hosts, new GenerateHashCallback(this));
    }

    /**
     * Clearing codeAvailable before the request makes confirmEventDetails reject the code until
     * setCodeAvailable(true) is called.
     */
    public void checkEventCode(String newCode) {
        if(isValidCode(newCode)) {
            codeAvailable = false;
            statusHolder.getLoadingLiveData().b(true);
            serviceLocator.getDbRepo().checkEventCode(newCode, false, new EventCodeCheckCallback(this));
        } else {
            // A code that is too short sends no request and publishes a failed StatusMessage
            // instead.
            statusHolder.getStatusLiveData().b(new StatusMessage(false, "Code must be longer than 6 characters"));
        }
    }

    /**
     * The boundary is inclusive: "abcde" fails and "abcdef" passes; null fails.
     */
    private boolean isValidCode(String code){
        return (code != null && code.length() >= 6);
    }

    public void lockHashGeneration(){
        hashGenerationLocked = true;
    }

    /**
     * Uploads to the event id in event, so this works only after setEvent.
     */
    public void updateImage(File croppedImageFile){
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("update image");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", draft.eventType.name);
        Analytics2.track(builder.build());

        Utils.startUploadTask(serviceLocator.getSessionRepo(), croppedImageFile, event.id, null);
    }

    /**
     * Tracks the invite action and posts the navigation to the invite screen.
     */
    public void inviteGuests(){
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("invite guests initiated");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", event.eventType);
        Analytics2.track(builder.build());

        // Always marks the navigation as autoInvite with "create event" as its source.
        InviteNavigation nav = new InviteNavigation(event.id, "create event", true);
        inviteNavigation.b(new com.evlarix.veri.viewmodel.Event<>(nav));
    }

    public void trackUpdateImageInitiated(){
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("update image initiated");
        builder.setActionSource("create event flow");
        builder.putProperty("eventType", event.eventType);
        Analytics2.track(builder.build());
    }

    /**
     * Builds a File named "cropped" in the image provider's base directory; nothing is created on
     * disk here.
     */
    public File getCroppedImageFile(){
        return new File(serviceLocator.getImageFileProvider().getBaseDirectory(), "cropped");
    }

    /**
     * Null, empty and pattern-failing emails all count as invalid; advanceStep, saveEventInfo,
     * getNextButtonText and getStepLabel all branch on this result.
     */
    public boolean isEmailValid(){
        return draft.email != null
                && !draft.email.isEmpty()
                && EMAIL_PATTERN.matcher(draft.email).matches();
    }

    public boolean isCodeAvailable() {
        return codeAvailable;
    }

    public CreateStep getStep() {
        return step;
    }

    public String getEmail() {
        return draft.email;
    }

    public EventDraft getDraft() {
        return draft;
    }

    public Event getEvent() {
        return event;
    }

    public z<TimeZoneSource> getTimeZoneSource() {
        return timeZoneSource;
    }

    public String getOriginalCode(){
        return this.originalCode;
    }

    public String getHostName(){
        return draft.hostName;
    }

    public LiveData<Boolean> getCanProceed() {
        return canProceed;
    }

    public z<File> getImageFileLiveData() {
        return imageFile;
    }

    public LiveData<Map<String, EventType>> getEventTypesLiveData() {
        return eventTypes;
    }

    public StatusHolder getStatusHolder() {
        return statusHolder;
    }

    public z<String> getErrorMessage() {
        return errorMessage;
    }

    public z<com.evlarix.veri.viewmodel.Event<NavAction>> getNavigation() {
        return navigation;
    }

    public LiveData<com.evlarix.veri.viewmodel.Event<InviteNavigation>> getInviteNavigation() {
        return inviteNavigation;
    }

    /**
     * The email step always says "Save Event"; the date step says it only when a valid email means
     * saving happens there.
     */
    public String getNextButtonText(){
        switch (this.step){
            case STEP_EMAIL:
                return "Save Event";
            case STEP_DATE:
                if(isEmailValid()){
                //with a valid email the date step already saves the event
                    return "Save Event";
                }
                return "Next";
            default:
                return "Next";
        }
    }
    /**
     * When the event is created, the start time is converted to seconds and formatted in the
     * draft's zone, and TimeZone.getTimeZone falls back to GMT for an unknown ID. Otherwise the
     * label counts steps: with a valid email, STEP_TYPE reads "Step 1 of 3"; without one, the
     * email step reads "Step 4 of 4".
     */
    public String getStepLabel(){
        if(step.equals(CreateStep.STEP_CREATED)){
            TimeZone tz = TimeZone.getTimeZone(this.draft.timeZone);
            return "Sharing starts " + Utils.formatEventTime(tz, this.draft.startTime / 1000);
        }

        /* with a valid email already set, the email step is skipped, so the total step count is affected. */
        int stepCount = isEmailValid() ? 3 : 4;
        return "Step " + String.valueOf(step.getStepNumber()) + " of " + String.valueOf(stepCount);
    }

    /**
     * Uses the text before the first space of each name, and the custom name for "other" types,
     * with the first letter uppercased. For example, "Host Name" with type "wedding" gives "Host's
     * Wedding", and adding cohost "Guest" gives "Host & Guest's Wedding". Returns "" when the type
     * is empty or both names are empty.
     */
    public String buildEventTitle(String hostFirst15, String cohostFirst15) {
        String event = "";

        String host = "";
        if (hostFirst15 != null) {
            String[] parts = hostFirst15.split(" ");
            if (parts.length > 0) {
                host = parts[0];
            }
        }

        String cohost = "";
        if (cohostFirst15 != null) {
            String[] parts = cohostFirst15.split(" ");
            if (parts.length > 0) {
                cohost = parts[0];
            }
        }

        String type = this.draft.eventType.name;
        if(type.equalsIgnoreCase("other")){
            type = this.draft.customTypeName;
        }

        if (type != null && !type.isEmpty()) {
            type = type.substring(0,1).toUpperCase() + type.substring(1);

            if (!host.isEmpty() || !cohost.isEmpty()) {
                event = host;
                if (cohost.isEmpty()) {
                    event += "'s " + type;
                } else {
                    event += " & " + cohost + "'s " + type;
                }
            }
        }

        return event;
    }
}
