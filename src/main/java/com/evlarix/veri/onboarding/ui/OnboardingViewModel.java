/*
 * Drives the onboarding screens: invite, phone entry, code entry and signup. User input arrives
 * through the on... methods and is written into an OnboardingRepository. Each screen keeps a
 * mutable draft object that is changed in place and republished through that screen's holder. Each
 * network step (fetchAccountDetails, joinGroup, createAccount) is attached to the phone, code or
 * signup holder together with an observer: PhoneSubmitObserver, SendCodeObserver, SignupObserver
 * or an inline lambda. That observer updates the drafts, the loading flag and the step and error
 * events. prepareCodeState depends on submitPhoneNumber having stored the number first.
 */
package com.evlarix.veri.onboarding.ui;

import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.x;
import androidx.lifecycle.z;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.Utils;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.countrypicker.Country;
import com.evlarix.veri.countrypicker.CountryRepository;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.onboarding.data.OnboardingRepository;
import com.evlarix.veri.viewmodel.BaseViewModel;
import com.evlarix.veri.viewmodel.Event;

import java.util.Locale;

public class OnboardingViewModel extends BaseViewModel {
    String tag = "OnboardingViewModel";
    private z<InviteState> inviteLiveData = new z<>();
    x<PhoneEntryState> phoneState = new x<>();
    x<CodeState> codeState = new x<>();
    private x<SignupState> signupState = new x<>();
    /**
     * Step numbers for the screen flow: 0 from goToWelcomeStep, 1 from goToCodeStep, 2 when the
     * phone lookup returns action 1, 3 after the code is accepted or opt-in is cancelled, and 4
     * after signup.
     */
    z<Event<Integer>> stepEvents = new z<>();
    /**
     * Carries string resource ids, not text. Server error codes are mapped to ids by
     * postPhoneError and SignupObserver, while signup errors go as text through getMessages
     * instead.
     */
    z<Event<Integer>> errorEvents = new z<>();
    /**
     * True while a request reports code 3, false once it reports a result.
     */
    z<Boolean> loading = new z<>();

    Locale locale;

    CountryRepository countryRepository;
    OnboardingRepository onboardingRepository;
    private InviteState inviteDraft;
    /**
     * Package-visible, like codeDraft, because the observers in this package change these drafts
     * directly before republishing them.
     */
    PhoneEntryState phoneDraft;
    CodeState codeDraft;
    private SignupState signupDraft;
    /**
     * Stops a second createAccount from starting while one is pending. It is cleared when that
     * request reports success or error.
     */
    private boolean signupInProgress;

    public OnboardingViewModel(ServiceLocator app, Locale locale, CountryRepository countryRepository){
        super(app);
        this.locale = locale;
        this.countryRepository = countryRepository;

        onboardingRepository = new OnboardingRepository(app);
        inviteDraft = new InviteState();
        phoneDraft = new PhoneEntryState();
        codeDraft = new CodeState();
        signupDraft = new SignupState();
        // Marks when this onboarding began; saveAttribution and loadAttribution carry it across
        // instances.
        onboardingRepository.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Signup is enabled only with an avatar path and a non-empty first name. The draft is
     * republished only when the flag flips: after choosing an avatar, typing the first letter of a
     * name publishes once, and later letters do not.
     */
    private void refreshSignupEnabled() {
        final SignupState s;
        if (onboardingRepository.getAvatarPath() != null && onboardingRepository.getFirstName() != null && onboardingRepository.getFirstName().length() > 0) {
            s = this.signupDraft;
            if (!s.enabled) {
                s.enabled = true;
                signupState.b(s);
            }
        }
        else {
            s = this.signupDraft;
            if (s.enabled) {
                s.enabled = false;
                signupState.b(s);
            }
        }
    }

    private void applyCountry(Country country){
        // A disabled country only raises the flag. The previous country text, ISO code and dial
        // code stay in the draft and the repository.
        if(country.isUnavailable()){
            AppLogger.logError(tag, "user selected disabled country");
            phoneDraft.countryDisabled = true;
        }else{
            String countryName = country.getName();
            // normalize UI for USA
            if(countryName.equals("United States (USA)")){
                countryName = "United States";
            }
            int code = country.getDialCode();
            String iso = country.getCode();
            // For example, the name "United States (USA)" with dial code 1 shows as "United States
            // (+1)".
            phoneDraft.country = countryName + " (+" + code + ")";
            phoneDraft.countryDisabled = false;
            phoneDraft.countryIso = iso;

            // store state in repository
            onboardingRepository.setCountryCode(code);
            onboardingRepository.setCountryIso(iso);
        }
    }

    /**
     * Maps a server error code, compared case-insensitively, to a message resource. Any other code
     * falls back to the general API error.
     */
    final void postPhoneError(String errorCode){
        int messageId = R.string.general_api_err;
        if(errorCode.equalsIgnoreCase("INVALID_PHONE")){
            messageId = R.string.invalid_phone_message;
        }else if(errorCode.equalsIgnoreCase("PHONE_ALREADY_TAKEN")){
            messageId = R.string.phone_already_taken_message;
        }else if(errorCode.equalsIgnoreCase("TOO_MANY_ATTEMPTS")){
            messageId = R.string.too_many_attempts_message;
        }

        errorEvents.b(new Event<>(messageId));
    }

    /**
     * Turns each plus sign into 00 and drops every other non-digit. For example, "+1 (555)
     * 010-9999" becomes "0015550109999".
     */
    private String digitsOnly(String src){
        return src.replaceAll("\\+","00")
                .replaceAll("[^\\d]","");
   }


    public void onCountrySelected(Country country){
        applyCountry(country);
        phoneState.b(phoneDraft);
    }

    public void onAvatarSelected(String path) {
        TrackedEvent.Builder b = new TrackedEvent.Builder();
        b.setEventName("Onboarding Interaction");
        b.putProperty("action", "add avatar");
        Analytics2.track(b.build());
        onboardingRepository.setAvatarPath(path);
        signupDraft.avatarPath = onboardingRepository.getAvatarPath();
        signupState.b(signupDraft);
        refreshSignupEnabled();
    }

    /**
     * Four characters mark the code complete and start verification at once; any other length only
     * clears the complete flag.
     */
    public void onCodeChanged(String code){
        if (code.length() == 4) {
            codeDraft.codeComplete = true;
            this.verifyCode(code);
        } else {
            codeDraft.codeComplete = false;
        }
        codeState.b(codeDraft);
    }

    /**
     * Non-numeric input is logged and dropped. The length check uses the original string, so
     * "0123" parses to 123 but still counts as four digits.
     */
    public void verifyCode(String code) {
        int codeNumber;
        try{
            codeNumber = Integer.parseInt(code);
        } catch(NumberFormatException ex){
            AppLogger.logInfo(tag, ex.getLocalizedMessage());
            return;
        }
        if (code.length() == 4) {
            // The draft is republished with codeComplete cleared before the join request is
            // attached to codeState.
            codeDraft.codeComplete = false;
            codeState.b(codeDraft);
            // SignupObserver receives each Resource the join request reports and updates the code
            // draft and loading flag.
            codeState.a(onboardingRepository.joinGroup(codeNumber), new SignupObserver(this));
        }
    }

    public x<SignupState> getSignupState() {
        return signupState;
    }

    public void onFirstNameChanged(String firstName){
        onboardingRepository.setFirstName(firstName);
        refreshSignupEnabled();
    }

    public z<PhoneEntryState> getPhoneState() {
        return phoneState;
    }

    /**
     * The raw text is stored on every change. The button enables once more than four characters
     * are typed: going from 4 to 5 characters publishes, and 5 to 6 does not.
     */
    public void onPhoneChanged(String newValue){
        onboardingRepository.setSource(newValue);
        // only publish the state when the enabled flag actually changed
        boolean initial = phoneDraft.enabled;
        phoneDraft.enabled = newValue.length() > 4;
        if(phoneDraft.enabled != initial) {
            phoneState.b(phoneDraft);
        }

    }

    public z<InviteState> getInviteState() {
        return inviteLiveData;
    }

    public class PhoneEntryState{
        public boolean enabled;
        public String country;
        public String countryIso;
        public boolean countryDisabled;
        public boolean phoneTaken;
        public String subtitle;
    }

    public LiveData<Event<Integer>> getStepEvents() {
        return stepEvents;
    }

    public z<Boolean> getLoading() {
        return loading;
    }

    public long getOnboardingTimestamp(){
        return onboardingRepository.getTimestamp();
    }


    public z<Event<Integer>> getErrorEvents() {
        return errorEvents;
    }

    public z<CodeState> getCodeState() {
        return codeState;
    }

    public class CodeState{
        public Event<Boolean> resendEvent;
        public boolean codeComplete;
        public String phoneNumber;
    }

    public class SignupState{
        public boolean enabled;
        public String avatarPath;
        public boolean submitting;
    }

    public class InviteState{
        public String message;
        public String timestamp;
        public boolean shown;
    }

    /**
     * Starts a fresh draft that keeps the avatar already chosen but stays disabled until
     * refreshSignupEnabled sees both an avatar and a name.
     */
    public void resetSignupState() {
        signupDraft = new SignupState();
        signupDraft.avatarPath = onboardingRepository.getAvatarPath();
        signupDraft.submitting = false;
        signupDraft.enabled = false;
        signupState.b(signupDraft);
    }

    /**
     * Builds a fresh phone draft. The subtitle names the attributed event, with every * in its
     * name shown as &.
     */
    public void prepareInitialPhone() {
        phoneDraft = new PhoneEntryState();
        phoneDraft.enabled = false;
        Attribution attribution = onboardingRepository.getAttribution();
        if(attribution != null && attribution.eventName != null){
            String name = attribution.eventName.replaceAll("\\*","&");
            phoneDraft.subtitle = "Enter your number to join " + name;
        }else{
            phoneDraft.subtitle = "To get started, please enter your phone number";
        }

        String countryIso = onboardingRepository.getCountryIso();
        // Without a saved choice, the country of the view model's locale is used.
        if(countryIso == null){
            countryIso = locale.getCountry();
        }

        Country lastUsed = countryRepository.findCountryByCode(countryIso);
        // An unavailable country, or one not in the list, falls back to "US".
        if(lastUsed == null || lastUsed.isUnavailable()){
            AppLogger.logInfo(tag, "users default locale not supported: " + countryIso);
            lastUsed = countryRepository.findCountryByCode("US");
        }

        // apply country choice to UI
        applyCountry(lastUsed);
        phoneState.b(phoneDraft);
    }

    /**
     * Builds the invite text from the attribution's host names, upper-casing only the first
     * letter. For example, host "sam" and cohost "lee" give "Sam & Lee invited you...". Without
     * attribution the generic text is used and the image field keeps its earlier value.
     */
    public void prepareInvite() {
        String message = null;
        Attribution a = onboardingRepository.getAttribution();
        if(a != null){
            String first = a.hostFirstName;
            String second = a.cohostFirstName;
            if(second != null && !second.isEmpty()){
                // capitalize first names
                first = first.substring(0,1).toUpperCase() + first.substring(1);
                second = second.substring(0,1).toUpperCase() + second.substring(1);
                message = first + " & " + second + " invited you to share your photos & videos";
            } else{
                // capitalize first name
                first = first.substring(0,1).toUpperCase() + first.substring(1);
                message = first + " invited you to share your photos & videos";
            }
            // set the image path
            inviteDraft.timestamp = Utils.getEventImageUrl(a.eventId, 0L);
        }else{
            message = "Automatically share your photos & videos at any event";
        }
        inviteDraft.message = message;
        inviteLiveData.b(inviteDraft);
    }

    public void prepareCodeState() {
        codeDraft = new CodeState();
        codeDraft.codeComplete = false;
        // Turns the stored digits back into a display number by replacing the first 00 with +, so
        // "0015550109999" shows as "+15550109999". The digits must already be stored by
        // submitPhoneNumber.
        codeDraft.phoneNumber = onboardingRepository.getGroupName().replaceFirst("00", "+");
        codeState.b(codeDraft);
    }

    /**
     * With signup disabled, only submitting is set and the draft republished; no request is sent.
     */
    public void submitSignup() {
        if (!(this.signupDraft.enabled)) {
            this.signupDraft.submitting = true;
            this.signupState.b(this.signupDraft);
            return;
        }
        if (!(this.signupInProgress)) {

            TrackedEvent.Builder tb = new TrackedEvent.Builder();
            tb.setEventName("Onboarding Interaction");
            tb.putProperty("action", "complete account");

            Analytics2.track(tb.build());

            this.signupInProgress = true;
            // The lambda sees each Resource the signup reports. Code 3 turns loading on, code 1
            // saves the opt-in and moves to step 4, and code 2 shows the server text through
            // getMessages. The draft is republished after each Resource, null included.
            signupState.a(onboardingRepository.createAccount(), rsrc -> {
                if (rsrc != null) {
                    switch (rsrc.getCode()) {
                        case 1: { // success
                            this.signupInProgress = false;
                            // persistOptIn reads the current user, which SignupCallback saved
                            // before it reported success.
                            this.onboardingRepository.persistOptIn();
                            this.signupDraft.enabled = true;
                            this.loading.b(false);
                            this.stepEvents.b(new Event<Integer>(4));
                            break;
                        }
                        case 2: { // error
                            this.signupInProgress = false;
                            this.signupDraft.enabled = true;
                            this.loading.b(false);
                            String str = rsrc.getMessage();
                            this.getMessages().b(new Event<String>(str));
                            break;
                        }
                        case 3: { // loading
                            this.loading.b(true);
                            break;
                        }
                    }
                }
                // emit updated signup state
                signupState.b(this.signupDraft);
            });
        } else {
            Log.i(tag, "preventing double click on signup");
        }
    }

    /**
     * Drops the opt-in so a later createAccount sends verified as false, then moves to step 3.
     */
    public void cancelOptIn() {
        onboardingRepository.setOptedIn(false);
        stepEvents.b(new Event<>(3));
    }

    /**
     * Validates the typed number against the selected country. If it passes, stores a fresh random
     * token and the digits-only full number before asking the server about it.
     */
    public void submitPhoneNumber() {

        String cellPhone = onboardingRepository.getSource();
        int countryCode = onboardingRepository.getCountryCode();

        // TEST: Cause a sample crash
        if (TextUtils.equals(cellPhone, "00013556516089")) {
            throw new RuntimeException("Test Crash");
        }

        boolean valid = true;

        // Strip off leading 0
        if (cellPhone.startsWith("0")) {
            AppLogger.logInfo(tag, "stripping 0 from start of phone number: " + cellPhone);
            cellPhone = cellPhone.substring(1);
        }

        AppLogger.logInfo(tag, "input number (after strip): " + cellPhone);

        // Store full cell phone #
        String fullCellPhone = "+" + countryCode + cellPhone;
        AppLogger.logInfo(tag, "full number with country code: " + fullCellPhone);

        // US numbers (+1) must have 10 digits
        if (countryCode == 1 && digitsOnly(cellPhone).length() != 10) {
            this.errorEvents.b(new Event<>(R.string.invalid_us_number));
            valid = false;
            AppLogger.logInfo(tag, "US number not 10 digits: " + cellPhone);
        }
        else if (cellPhone.length() <= 0 || cellPhone.length() >= 18) {
            this.errorEvents.b(new Event<>(R.string.invalid_phone_number));
            valid = false;
            AppLogger.logError(tag, "invalid phone number: " + cellPhone);
        }
        else {
            // Valid length
            AppLogger.logInfo(tag, "cellphone is valid: " + fullCellPhone);
        }

        // Continue with valid #s only
        if (valid) {
            // Generate token
            String digits = digitsOnly(fullCellPhone);
            // For example, "+447700900123" gives "00447700900123", which later requests send as
            // the phone.
            String lastName = Utils.randomAlphanumeric(10);
            onboardingRepository.setLastName(lastName);
            onboardingRepository.setGroupName(digits);

            // fetch profile to determine if account already exists
            this.phoneDraft.enabled = false;
            this.phoneState.b(this.phoneDraft);
            phoneState.a(onboardingRepository.fetchAccountDetails(), new PhoneSubmitObserver(this));
        }
    }

    public void clearPhoneErrors() {
        this.phoneDraft.countryDisabled = false;
        this.phoneDraft.phoneTaken = false;
        this.phoneState.b(this.phoneDraft);
    }

    public void goToCodeStep() {
        stepEvents.b(new Event(1));
    }

    public void requestVerificationCode(){
        // Sends a new random token with the same stored number. SendCodeObserver reports the
        // just-sent message or maps the error through postPhoneError.
        String lastName = Utils.randomAlphanumeric(10);
        onboardingRepository.setLastName(lastName);
        codeState.a(onboardingRepository.fetchAccountDetails(), new SendCodeObserver(this));
    }

    public void loadSavedAttribution(){
        onboardingRepository.loadAttribution();
    }

    public void saveAttribution(){
        onboardingRepository.saveAttribution();
    }
    public void markInviteShown(){
        inviteDraft.shown = true;
        inviteLiveData.b(inviteDraft);
    }

    public void goToWelcomeStep(){
        stepEvents.b(new Event(0));
    }
}
