/*
 * Drives the onboarding screens by keeping four mutable state objects (header, phone, code,
 * signup), changing them in place and republishing them on LiveData, alongside one-shot step
 * events, error string ids and a loading flag. The usual path runs startPhoneEntry,
 * onPhoneNumberChanged, submitPhoneNumber (account lookup, step 2), startCodeEntry, onCodeChanged
 * or verifyCode (step 3), startSignup, addAvatar and onNameEntered, then submitSignup (account
 * creation, step 4). Every server call goes through one OnboardingRepository owned by this view
 * model. Its results are attached with MediatorLiveData.addSource, so they are delivered only
 * while the matching LiveData has an active observer.
 */
package com.evlarix.veri.onboarding.viewmodel;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.dto.ActionResponse;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.countrypicker.CountryInfo;
import com.evlarix.veri.countrypicker.CountryLookup;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.onboarding.repository.OnboardingRepository;
import com.evlarix.veri.repository.TaggedValue;
import com.evlarix.veri.viewmodel.BaseViewModel;
import com.evlarix.veri.viewmodel.Event;

import java.util.Locale;

/**
 * Drives onboarding. Step numbers sent on stepLive: 0 from showGetStartedStep, 1 from showPhoneStep, 2
 * after a lookup with action 1, 3 after verification or completeStep, 4 after signup.
 */
public class OnboardingViewModel extends BaseViewModel {

    /**
     * Exposes the same object as popupLive, assigned in the constructor, as read-only LiveData.
     */
    public LiveData<Boolean> regularPopupVisible;

    /**
     * Header text, event image and avatar flag; the same instance is republished after each
     * change.
     */
    public class HeaderState {
        public String title;
        public String imageUrl;
        public boolean showAvatar;
    }

    /**
     * The same instance is mutated and republished, so observers always receive the same object;
     * startPhoneEntry replaces it with a fresh one.
     */
    public class PhoneState {
        public boolean submitEnabled;
        public String hint;
        public boolean unsupportedCountry;
        public String countryIso;
        public String countryLabel;
        /**
         * Set when a lookup succeeds with an action other than 1; cleared by resetPhoneState.
         */
        public boolean accountExists;
    }

    public class CodeState {
        public boolean codeValid;
        public String phoneNumber;
        /**
         * Set on a verification error so the view can offer a retry once.
         */
        public Event<Boolean> retryEvent;
    }

    public class SignupState {
        public boolean signupReady;
        public String avatarPath;
        public boolean showProgress;
    }

    String tag = "OnboardingViewModel";

    /**
     * Set when account creation starts and cleared when it ends, so repeated taps do not start a
     * second request.
     */
    private boolean signupInProgress;

    private MutableLiveData<HeaderState> headerLive = new MutableLiveData<>();
    private HeaderState header;

    /**
     * A MediatorLiveData so repository results can be attached with addSource.
     */
    private MediatorLiveData<PhoneState> phoneLive = new MediatorLiveData<>();
    private PhoneState phone;

    private MediatorLiveData<CodeState> codeLive = new MediatorLiveData<>();
    private CodeState code;

    private MediatorLiveData<SignupState> signupLive = new MediatorLiveData<>();
    private SignupState signup;

    /**
     * Step numbers are wrapped in Event so each step change is handled once.
     */
    private MutableLiveData<Event<Integer>> stepLive = new MutableLiveData<>();

    /**
     * Carries string resource ids, not text; it is also used for the "just sent" notice.
     */
    private MutableLiveData<Event<Integer>> errorLive = new MutableLiveData<>();

    private MutableLiveData<Boolean> loadingLive = new MutableLiveData<>();
    private MutableLiveData<Boolean> popupLive = new MutableLiveData<>();

    OnboardingRepository repository;
    Locale locale;
    CountryLookup countryProvider;

    public OnboardingViewModel(AppComponents components, Locale locale, CountryLookup countryProvider) {
        super(components);

        this.locale = locale;
        this.countryProvider = countryProvider;
        this.repository = new OnboardingRepository(components);

        this.header = new HeaderState();
        this.phone = new PhoneState();
        this.code = new CodeState();
        this.signup = new SignupState();
        this.regularPopupVisible = popupLive;

        // Onboarding start time is recorded when the view model is created.
        repository.setStartTime(System.currentTimeMillis());
    }

    /**
     * Ready means an avatar path is set and the name is non-empty; state is published only when
     * readiness flips, so repeated input with no change publishes nothing.
     */
    private void updateSignupEnabled() {
        if (repository.getAvatarPath() != null && repository.getName() != null && repository.getName().length() > 0) {
            // if they are already ready to signup, we don't need to do anything.
            if (signup.signupReady) {
                return;
            }
            signup.signupReady = true;
        } else {
            // our view says we are signup ready.
            // but now we don't meet the criteria so let's set it to false.
            if (!signup.signupReady) {
                return;
            }
            signup.signupReady = false;
        }

        signupLive.setValue(signup);
    }

    /**
     * Code 3 only shows loading; codes 1 and 2 clear the in-progress guard and leave signup ready
     * for another attempt. The signup state is published even for a null result.
     */
    private void handleSignupResult(TaggedValue<UserProfile> result) {
        if (result != null) {
            switch (result.getCode()) {
                case 1: { // success
                    signupInProgress = false;

                    // The account was stored in createAccount before code 1 was published, so its
                    // id is available here.
                    repository.acceptTerms();

                    // allow the user to go again
                    signup.signupReady = true;

                    // enable the controls
                    loadingLive.setValue(false);

                    // advance to step 4
                    stepLive.setValue(new Event<>(4));
                    break;
                }

                case 3: { // in progress
                    loadingLive.setValue(true);
                    break;
                }

                case 2: { // error
                    signupInProgress = false;

                    // allow the user to go again
                    signup.signupReady = true;

                    // enable the controls
                    loadingLive.setValue(false);

                    getMessages().setValue(new Event<>(result.getMessage()));
                    break;
                }
            }
        }

        signupLive.setValue(signup);
    }

    /**
     * An invalid country only sets the unsupported flag; the previous label, ISO code and
     * repository dial code are kept.
     */
    private void applyCountry(CountryInfo country) {
        if (country.isInvalid()) {
            VeriLog.logError(tag, "user selected disabled country");
            phone.unsupportedCountry = true;
        } else {
            String name = country.getName();

            if (name.equals("United States (USA)")) { // shorten a long country name
                name = "United States";
            }

            int dialCode = country.getDialCode();
            String countryIso = country.getCode();
            // A country named X with dial code 44 is shown as "X (+44)".
            phone.countryLabel = name + " (+" + dialCode + ")";
            phone.unsupportedCountry = false;
            phone.countryIso = countryIso;

            // set our internal state
            repository.setDialCode(dialCode);
            repository.setCountryIso(countryIso);
        }
    }

    private String digitsOnly(String s) {
        // Each "+" becomes "00" first, then every non-digit is dropped: "+1 (555) 010-0100"
        // becomes "0015550100100".
        return s.replaceAll("\\+", "00").replaceAll("[^\\d]", "");
    }

    /**
     * Maps known server error codes, case-insensitively, to string ids; anything else shows the
     * general API error.
     */
    private void showErrorMessage(String message) {
        int messageId = R.string.general_api_err;

        if (message.equalsIgnoreCase("INVALID_PHONE")) {
            messageId = R.string.invalid_phone_message;
        } else if (message.equalsIgnoreCase("PHONE_ALREADY_TAKEN")) {
            messageId = R.string.phone_already_taken_message;
        } else if (message.equalsIgnoreCase("TOO_MANY_ATTEMPTS")) {
            messageId = R.string.too_many_attempts_message;
        }

        errorLive.setValue(new Event(messageId));
    }


    // PUBLIC API

    public void loadPopupVisibility(SharedPreferences preferences) {
        // Defaults to true when the key has never been written, so the popup shows on first run.
        boolean isShow =  preferences.getBoolean("veri_regular_popup_is_show", true);
        popupLive.setValue(isShow);
    }

    public void onCountrySelected(CountryInfo country) {
        applyCountry(country);
        phoneLive.setValue(phone);
    }

    /**
     * The typed text is stored as the phone input, which submitPhoneNumber reads.
     * Submit enables at five or more characters and is published only when that changes.
     */
    public void onPhoneNumberChanged(String number) {
        repository.setPhoneInput(number);
        boolean wasValid = phone.submitEnabled;
        // Four characters such as "5550" keep submit off; "55501" turns it on.
        phone.submitEnabled = (number.length() > 4);
        if (phone.submitEnabled != wasValid) {
            phoneLive.setValue(phone);
        }
    }

    public long getStartTime() {
        return repository.getStartTime();
    }

    public void hideRegularPopup(SharedPreferences preferences) {
        // Only the stored preference changes; popupLive keeps its value until loadPopupVisibility
        // runs again.
        preferences.edit().putBoolean("veri_regular_popup_is_show", false).apply();
    }

    public void onCodeChanged(String newCode) {
        // Exactly four characters starts verification right away; any other length marks the code
        // invalid.
        if (newCode.length() == 4) {
            code.codeValid = true;
            verifyCode(newCode);
        } else {
            code.codeValid = false;
        }

        codeLive.setValue(code);
    }

    /**
     * Input that fails to parse, such as "12a4", returns without publishing; a parsed value whose
     * text is not four characters long is dropped too.
     */
    public void verifyCode(String input) {
        int codeInt;
        try {
            codeInt = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            VeriLog.logInfo(tag, e.getLocalizedMessage());
            return;
        }

        if (input.length() != 4) {
            return;
        }

        // The code is marked invalid while the request runs, so the view cannot submit it again.
        this.code.codeValid = false;
        codeLive.setValue(this.code);

        LiveData<TaggedValue<Void>> result = repository.verifyCode(codeInt);

        // Each call attaches a new source: 1 tracks analytics and moves to step 3, 3 shows
        // loading, 2 re-enables entry, sets a retry event and publishes a message id.
        codeLive.addSource(result, new Observer() {
            @Override
            public void onChanged(Object o) {
                handleVerifyResult((TaggedValue<Void>) o);
            }

            public void handleVerifyResult(TaggedValue<Void> result) {
                if (result != null) {
                    switch (result.getCode()) {
                        case 1: { // success
                            Analytics.track(new AnalyticsEvent.Builder().setEventName("Onboarding Interaction").addProperty("action", "complete verification code").build());
                            stepLive.setValue(new Event(3));

                            code.codeValid = true;
                            loadingLive.setValue(false);
                            break;
                        }

                        case 3: { // in progress
                            code.codeValid = false;
                            loadingLive.setValue(true);
                            break;
                        }

                        case 2: { // error
                            code.codeValid = true;
                            code.retryEvent = new Event<>(true);
                            loadingLive.setValue(false);

                            int msg = R.string.general_api_err;
                            String message = result.getMessage();

                            // Server codes compare case-insensitively; anything unknown falls back
                            // to the general API error.
                            if (message.equalsIgnoreCase("INVALID_CODE")) {
                                msg = R.string.invalid_code_message;
                            } else if (message.equalsIgnoreCase("PHONE_ALREADY_TAKEN")) {
                                msg = R.string.phone_already_taken_message;
                            } else if (message.equalsIgnoreCase("TOO_MANY_ATTEMPTS")) {
                                msg = R.string.too_many_attempts_message;
                            } else if (message.equalsIgnoreCase("PHONE_DOESNT_EXIST")) {
                                msg = R.string.phone_doesnt_exist_message_on_signup;
                            }

                            errorLive.setValue(new Event(msg));
                            break;
                        }
                    }
                }
                codeLive.setValue(code);
            }
        });
    }

    public void addAvatar(String path) {
        Analytics.track(new AnalyticsEvent.Builder().setEventName("Onboarding Interaction").addProperty("action", "add avatar").build());
        repository.setAvatarPath(path);
        // The path is read back from the repository so the view and the saved state agree.
        signup.avatarPath = repository.getAvatarPath();
        signupLive.setValue(signup);

        // May publish a second time if adding the avatar makes signup ready.
        updateSignupEnabled();
    }

    public void showAvatarHeader() {
        header.showAvatar = true;
        headerLive.setValue(header);
    }

    public void onNameEntered(String name) {
        repository.setName(name);

        updateSignupEnabled();
    }

    public void showGetStartedStep() {
        stepLive.setValue(new Event(0));
    }

    public void saveState() {
        repository.saveState();
    }

    public void restoreState() {
        repository.loadState();
    }

    /**
     * Clears the new-user flag, so createAccount will send verified = false, and moves to step 3
     * with no code check.
     */
    public void completeStep() {
        repository.setNewUser(false);
        stepLive.setValue(new Event(3));
    }

    public void resetPhoneState() {
        phone.unsupportedCountry = false;
        phone.accountExists = false;
        phoneLive.setValue(phone);
    }

    /**
     * With attribution, builds the invitation from the host and optional cohost first names with
     * their first letters capitalised ("ann" and "bo" give "Ann & Bo invited you..."), which needs
     * a non-empty host name, and sets the event image. Without it a generic title is used and the
     * image URL is left as it was.
     */
    public void loadInvitation() {
        String invite;
        Attribution attrib = repository.getAttribution();

        if (attrib != null) {
            StringBuilder sb = new StringBuilder();

            String hostName = attrib.hostFirstName;
            String cohostName = attrib.cohostFirstName;

            if (cohostName == null || cohostName.isEmpty()) {
                sb.append(hostName.substring(0, 1).toUpperCase()).append(hostName.substring(1)).append(" invited you to share your photos & videos");
            } else {
                sb.append(hostName.substring(0, 1).toUpperCase()).append(hostName.substring(1));
                sb.append(" & ");
                sb.append(cohostName.substring(0, 1).toUpperCase()).append(cohostName.substring(1));
                sb.append(" invited you to share your photos & videos");
            }

            invite = sb.toString();
            header.imageUrl = AppUtils.getEventImageUrl(attrib.eventId, 0L);
        } else {
            invite = "Automatically share your photos & videos at any event";
        }

        header.title = invite;
        headerLive.setValue(header);
    }

    /**
     * A new PhoneState replaces the old one, so earlier flags such as accountExists start cleared.
     */
    public void startPhoneEntry() {
        phone = new PhoneState();
        phone.submitEnabled = false;
        Attribution attributions = repository.getAttribution();

        String phoneHelper;
        if (attributions != null && attributions.eventName != null) {
            phoneHelper = "Enter your number to join ";
            // replace each * with &
            phoneHelper += attributions.eventName.replaceAll("\\*", "&");
        } else {
            phoneHelper = "To get started, please enter your phone number";
        }
        phone.hint = phoneHelper;

        String iso = repository.getCountryIso();

        // Country falls back from the saved ISO to the locale's country, then to "US" if that is
        // unsupported or not in the list (such as the region "419" of es-419).
        if (iso == null) {
            iso = locale.getCountry();
        }

        CountryInfo info = countryProvider.findByCode(iso);

        if (info == null || info.isInvalid()) {
            VeriLog.logInfo(tag, "users default locale not supported: " + iso);
            // default to US
            info = countryProvider.findByCode("US");
        }

        applyCountry(info);
        phoneLive.setValue(phone);
    }

    public void startCodeEntry() {
        code = new CodeState();
        code.codeValid = false;

        // The stored number has "00" in place of "+" (digitsOnly did that), so the first "00" is
        // turned back: "0015550100" is shown as "+15550100".
        code.phoneNumber = repository.getPhoneNumber().replaceFirst("00", "+");

        codeLive.setValue(code);
    }

    /**
     * A fresh state starts not ready; updateSignupEnabled flips it once an avatar and a name
     * exist.
     */
    public void startSignup() {
        signup = new SignupState();
        signup.avatarPath = repository.getAvatarPath();
        signup.showProgress = false;
        signup.signupReady = false;

        signupLive.setValue(signup);
    }

    public void submitSignup() {
        // With signup not ready, showProgress is raised and published for the view to react to.
        if (!signup.signupReady) { // can't submit yet; flag it for the view
            signup.showProgress = true;
            signupLive.setValue(signup);
        } else {
            if (!signupInProgress) {
                Analytics.track(new AnalyticsEvent.Builder().setEventName("Onboarding Interaction").addProperty("action", "complete account").build());
                signupInProgress = true;
                // Each submission attaches the new createAccount result to signupLive; the
                // in-progress flag keeps a second request from starting until this one finishes.
                signupLive.addSource(repository.createAccount(), result -> handleSignupResult(result));
            } else {
                Log.i(tag, "preventing double click on signup");
            }
        }
    }

    public void showPhoneStep() {
        stepLive.setValue(new Event<>(1));
    }

    /**
     * Resends by issuing a new client token and repeating the lookup; success shows the "just
     * sent" notice through errorLive.
     */
    public void requestVerificationCode() {
        String token = AppUtils.generateRandomId(10);
        repository.setClientId(token);
        codeLive.addSource(repository.lookupAccount(), new Observer() {
            @Override
            public void onChanged(Object o) {
                handleRequestResult((TaggedValue<ActionResponse>) o);
            }

            public void handleRequestResult(TaggedValue<ActionResponse> result) {
                if (result != null) {
                    if (result.getCode() == 1) {
                        errorLive.setValue(new Event(R.string.just_sent));
                    } else if (result.getCode() == 2) {
                        showErrorMessage(result.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Reads the typed text (stored as the phone input), prefixes the dial code, checks the length,
     * then looks up the account.
     */
    public void submitPhoneNumber() {
        // Reads the text saved by onPhoneNumberChanged and the dial code saved by applyCountry.
        String input = repository.getPhoneInput();
        int dialerCode = repository.getDialCode();

        // test hook: this input forces a crash
        if (TextUtils.equals(input, "00015555550100")) {
            throw new RuntimeException("Test Crash");
        }

        // strip a leading 0
        if (input.startsWith("0")) {
            VeriLog.logInfo(tag, "stripping 0 from start of phone number: " + input);
            input = input.substring(1);
        }

        VeriLog.logInfo(tag, "input number (after strip): " + input);
        String number = "+" + dialerCode + input;
        VeriLog.logInfo(tag, "full number with country code: " + number);

        final boolean validPhone;

        // check US numbers
        if (dialerCode == 1 && digitsOnly(input).length() != 10) {
            validPhone = false;
            errorLive.setValue(new Event(R.string.invalid_us_number));
            VeriLog.logInfo(tag, "US number not 10 digits: " + input);
        } else if (input.length() > 0 && input.length() < 18) {
            VeriLog.logInfo(tag, "cellphone is valid: " + number);
            validPhone = true;
        } else {
            validPhone = false;
            errorLive.setValue(new Event(R.string.invalid_phone_number));
            VeriLog.logError(tag, "invalid phone number: " + input);
        }

        if (validPhone) {
            // "+44" plus "7700900123" becomes "00447700900123", which is stored as the phone
            // number and shown again with "+" by startCodeEntry.
            String digits = digitsOnly(number);
            String randomToken = AppUtils.generateRandomId(10);
            repository.setClientId(randomToken);
            repository.setPhoneNumber(digits);
            // Submit is disabled right away so the lookup cannot be started twice.
            phone.submitEnabled = false;
            phoneLive.setValue(phone);
            LiveData<TaggedValue<ActionResponse>> result = repository.lookupAccount();
            phoneLive.addSource(result, new Observer() {
                @Override
                public void onChanged(Object o) {
                    TaggedValue<ActionResponse> result = (TaggedValue<ActionResponse>) o;
                    handleLookupResult(result);
                }

                public void handleLookupResult(TaggedValue<ActionResponse> result) {
                    // Loading shows and submit is disabled only while the result code is 3.
                    loadingLive.setValue(result.getCode() == 3);
                    phone.submitEnabled = result.getCode() != 3;
                    if (result.getCode() == 1) {
                        // Action 1 moves to step 2 (code entry); any other action leaves the user
                        // here with accountExists set.
                        if (result.getValue().action == 1) {
                            stepLive.setValue(new Event(2));
                        } else {
                            phone.accountExists = true;
                        }
                        Analytics.track(new AnalyticsEvent.Builder().setEventName("Onboarding Interaction").addProperty("action", "complete phone number").build());
                    } else if (result.getCode() == 2) {
                        showErrorMessage(result.getMessage());
                    }
                    phoneLive.setValue(phone);
                }
            });
        }

    }

    /**
     * Returns the mutable LiveData, so callers can also post to it.
     */
    public MutableLiveData<HeaderState> getHeaderLive() {
        return headerLive;
    }

    public LiveData<Event<Integer>> getStepLive() {
        return stepLive;
    }

    public MutableLiveData<PhoneState> getPhoneLive() {
        return phoneLive;
    }

    public MutableLiveData<Event<Integer>> getErrorLive() {
        return errorLive;
    }

    public MutableLiveData<Boolean> getLoadingLive() {
        return loadingLive;
    }

    public MutableLiveData<CodeState> getCodeLive() {
        return codeLive;
    }

    public MediatorLiveData<SignupState> getSignupLive() {
        return signupLive;
    }
}
