/*
 * Holds the onboarding answers (phone, dial code, country, client token, name, avatar, new-user
 * flag, start time) and turns them into server calls through the data repository. Every call
 * returns LiveData carrying a TaggedValue with code 1 for success and 2 for error, so the view
 * model observes results instead of taking callbacks. createAccount chains a second step: once the
 * account is stored it uploads any referral attribution, and only after that reports back does it
 * publish success and start the avatar upload. saveState and loadState copy the fields to and from
 * the user repository so onboarding can resume.
 */
package com.evlarix.veri.onboarding.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.ActionResponse;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.AccountSetup;
import com.evlarix.veri.api.model.PhoneToken;
import com.evlarix.veri.api.model.PhoneVerification;
import com.evlarix.veri.api.model.UserContact;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.repository.TaggedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnboardingRepository {

    /**
     * Log tag passed to VeriLog in the callbacks below.
     */
    final String tag = "OnboardingRepo";

    /**
     * Random token set by the view model before each lookup; sent as the phone token on lookup and
     * on account creation.
     */
    private String clientId;
    private String phoneNumber;
    /**
     * Raw text the user typed; persisted in the campaign field of OnboardingData.
     */
    private String phoneInput;
    /**
     * Set true by a successful verifyCode and false by the view model's completeStep;
     * createAccount sends it as the verified flag.
     */
    private boolean newUser;
    private int dialCode;
    private String countryIso;
    private long startTime;
    private String name;

    AppComponents appComponents;

    private String avatarPath;

    public OnboardingRepository(AppComponents appComponents) {
        this.appComponents = appComponents;
    }

    /**
     * With no stored attribution this publishes code 2 synchronously, so the value exists before
     * return; otherwise the result arrives from the submitEmails callback. createAccount treats
     * both outcomes as done.
     */
    private LiveData<TaggedValue<Void>> uploadAttribution() {
        final MutableLiveData<TaggedValue<Void>> result = new MutableLiveData<>();

        final Attribution a = getAttribution();

        if (a == null) {
            result.setValue(new TaggedValue<>(2, null, "No Attribution Found"));
        } else {
            // clear the stored attribution before uploading it
            appComponents.getUserRepo().setReferrer((Attribution) null);

            UserContact c = new UserContact();
            // The referral event id and hash identify which event the contact is attached to.
            c.id = a.eventId;
            c.hash = a.eventHash;
            c.emails = new ArrayList<>();
            if (a.email != null) {
                // Lowercased so the submitted address matches the lowercasing createAccount
                // applies.
                c.emails.add(a.email.toLowerCase());
            }

            appComponents.getDataRepo().submitEmails(c, new Callback<Void>() {
                @Override
                public void onError(String e) {
                    VeriLog.logError(tag, "error sending attribution, " + e);
                    // An upload failure only yields code 2 here; the account creation that
                    // triggered it still reports success.
                    result.setValue(new TaggedValue<>(2, null, e));
                }

                @Override
                public void onSuccess(Void aVoid, Object... more) {
                    VeriLog.logInfo(tag, "successfully uploaded attribution info for existing account, clearing locally");
                    // clear the stored attribution
                    appComponents.getUserRepo().setReferrer((Attribution) null);
                    result.setValue(new TaggedValue<>(1, null, null));
                }
            });
        }
        return result;
    }

    // VERIFY CODE
    public LiveData<TaggedValue<Void>> verifyCode(int code) {
        // Code 1 on success, 2 with the server message on error; the view model turns the message
        // into a string resource.
        final MutableLiveData<TaggedValue<Void>> result = new MutableLiveData<>();

        // A no-argument value is published first so an observer sees something before the network
        // callback fires.
        result.setValue(new TaggedValue<>());

        PhoneVerification v = new PhoneVerification();
        v.phone = getPhoneNumber();
        v.code = code;

        appComponents.getDataRepo().verifyPhone(v, new Callback<Void>() {
            @Override
            public void onError(String e) {
                result.setValue(new TaggedValue<>(2, null, e));
            }

            @Override
            public void onSuccess(Void aVoid, Object... more) {
                // Marks the user as freshly verified so createAccount later sends verified = true.
                setNewUser(true);
                result.setValue(new TaggedValue<>(1, null, null));
            }
        });

        return result;
    }


    public Attribution getAttribution() {
        return appComponents.getUserRepo().getReferrer();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    /**
     * Writes every onboarding field to the user repository; loadState reads the same fields back,
     * so the two must change together.
     */
    public void saveState() {
        OnboardingData d = new OnboardingData();
        d.avatarPath = avatarPath;
        d.clientId = clientId;
        d.name = name;
        // The phone input is carried in the campaign field; loadState maps it back the same way.
        d.campaign = phoneInput;
        d.phoneNumber = phoneNumber;
        d.newUser = newUser;
        d.dialCode = dialCode;
        d.countryIso = countryIso;
        d.startTime = startTime;
        appComponents.getUserRepo().setOnboardingData(d);
    }

    public void setDialCode(int dialCode) {
        this.dialCode = dialCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Restores the fields written by saveState, overwriting whatever this instance held.
     */
    public void loadState() {
        OnboardingData d = appComponents.getUserRepo().getOnboardingData();
        avatarPath = d.avatarPath;
        clientId = d.clientId;
        name = d.name;
        phoneInput = d.campaign;
        phoneNumber = d.phoneNumber;
        newUser = d.newUser;
        dialCode = d.dialCode;
        countryIso = d.countryIso;
        startTime = d.startTime;
    }

    public void setPhoneInput(String phoneInput) {
        this.phoneInput = phoneInput;
    }

    public String getClientId() {
        return clientId;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void acceptTerms() {
        // Uses the current account's id, so it must run after createAccount has stored the new
        // account.
        appComponents.getUserRepo().setTosAccepted(true, appComponents.getUserRepo().getAccount().id);
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    /**
     * Builds the setup request, creates the account, stores it, then waits for uploadAttribution
     * before publishing code 1 with the profile; errors from creation publish code 2.
     */
    public LiveData<TaggedValue<UserProfile>> createAccount() {
        final MediatorLiveData<TaggedValue<UserProfile>> result = new MediatorLiveData<>();

        result.setValue(new TaggedValue<>());

        final AccountSetup a = new AccountSetup();
        a.phoneToken = getClientId();
        a.phone = getPhoneNumber();
        a.name = name;
        // True after a successful code verification, false after completeStep.
        a.verified = newUser;
        a.notifyOnUpload = true;

        final Attribution attrib = getAttribution();
        if (attrib != null) {
            a.eventId = attrib.eventId;
            a.eventHash = attrib.eventHash;

            List<String> emails = new ArrayList<>();
            if (attrib.email != null) {
                emails.add(attrib.email);
            }

            Map<String, Void> uniqueEmails = new HashMap<>();
            for (String e : emails) {
                uniqueEmails.put(e.toLowerCase(), null);
            }

            a.emails = new ArrayList<>();
            a.emails.addAll(new ArrayList<>(uniqueEmails.keySet()));
        }

        appComponents.getDataRepo().createAccount(a, new Callback<UserProfile>() {
            @Override
            public void onSuccess(final UserProfile userProfile, Object... more) {
                // The callback's first extra argument carries the session token for the new
                // account.
                String tok = (String) more[0];

                // store the newly created user
                appComponents.getUserRepo().setAccountFromLogin(userProfile, tok, true);

                // Runs only after saveUser, so the current user exists when acceptTerms is
                // called later.
                LiveData<TaggedValue<Void>> uploadResult = uploadAttribution();

                // once the attribution upload reports back, finish and upload the avatar
                result.addSource(uploadResult, new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        TaggedValue<Void> uploadResult = (TaggedValue<Void>) o;

                        // A null value is ignored so success is published only once a real upload
                        // result has arrived.
                        if (uploadResult == null) {
                            return;
                        }

                        // report success whatever the attribution upload returned
                        result.setValue(new TaggedValue<>(1, userProfile, null));

                        // The avatar upload is started asynchronously after success is published;
                        // its outcome does not change the result.
                        File f = new File(avatarPath);
                        appComponents.getPlatformUtils().uploadAvatarAsync(appComponents.getStorage(), f, userProfile.userId);
                    }
                });
            }

            @Override
            public void onError(String message) {
                // Code 2 with the server message; the view model shows it and lets the user retry.
                result.setValue(new TaggedValue<UserProfile>(2, null, message));
            }
        });

        return result;
    }

    /**
     * Looks up the account for the current phone and client token; the view model reads the
     * response action to decide the next step.
     */
    public LiveData<TaggedValue<ActionResponse>> lookupAccount() {
        PhoneToken t = new PhoneToken();
        t.phone = getPhoneNumber();
        t.token = getClientId();
        final MutableLiveData<TaggedValue<ActionResponse>> result = new MutableLiveData<>();
        result.setValue(new TaggedValue<>());

        appComponents.getDataRepo().lookupAccount(t, new Callback<ActionResponse>() {
            @Override
            public void onSuccess(ActionResponse actionResponse, Object... more) {
                VeriLog.logInfo(tag, "success");
                // postValue can be called from any thread and is delivered later on the main
                // thread; if several posts arrive before delivery, only the last is seen.
                result.postValue(new TaggedValue<>(1, actionResponse, null));
            }

            @Override
            public void onError(String message) {
                result.postValue(new TaggedValue<ActionResponse>(2, null, message));
            }
        });

        return result;
    }



    public String getName() {
        return name;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public String getPhoneInput() {
        return phoneInput;
    }

    public int getDialCode() {
        return dialCode;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public long getStartTime() {
        return startTime;
    }
}
