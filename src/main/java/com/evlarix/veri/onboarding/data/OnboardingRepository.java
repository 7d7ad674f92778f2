/*
 * Holds the values a user enters while onboarding and turns them into server requests. The view
 * model writes the fields through the setters, then calls fetchAccountDetails, joinGroup or
 * createAccount. Each of these builds a request from those fields, hands it to app.getDbRepo()
 * with one of this package's callback classes, and returns the holder that callback reports into.
 * The attribution is not stored here: it is read from the user repository on each call and cleared
 * there when it is uploaded. saveAttribution and loadAttribution copy the onboarding fields to and
 * from an OnboardingData record in the user repository, so a later instance can restore them.
 */
package com.evlarix.veri.onboarding.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.x;
import androidx.lifecycle.z;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.api.request.AddUserRequest;
import com.evlarix.veri.api.request.UserEmailsRequest;
import com.evlarix.veri.api.request.VerifyCodeRequest;
import com.evlarix.veri.api.request.VerifyPhoneRequest;
import com.evlarix.veri.api.response.GuestAction;
import com.evlarix.veri.api.response.UserProfile;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.result.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper/Repository class for storing & verifying data entered into onboarding flows (ie, phone, code)
 */
public class OnboardingRepository {
    /**
     * Raw phone input as typed, set by the view model's onPhoneChanged and read back by
     * submitPhoneNumber.
     */
    private String source;
    final String tag = "OnboardingRepo";
    /**
     * Dial code of the chosen country, prefixed to the typed number when it is submitted.
     */
    private int countryCode;
    private String countryIso;
    /**
     * Sent as the verified flag on signup. SetOptedInCallback sets it true once a code is
     * accepted, and cancelOptIn sets it false.
     */
    private boolean optedIn;
    private String firstName;
    /**
     * Holds a random 10-character token from the view model, sent as the token of the phone lookup
     * and as phoneToken on signup.
     */
    private String lastName;
    /**
     * Set to the construction time by the view model and exposed through its
     * getOnboardingTimestamp.
     */
    private long timestamp;
    /**
     * Package-visible because SignupCallback reads it directly to upload the avatar file after
     * signup.
     */
    String avatarPath;
    /**
     * Package-visible because the callback classes reach the user, storage and session
     * repositories through it.
     */
    ServiceLocator app;
    /**
     * Holds the digits-only full phone number, sent as the phone field of the lookup, join and
     * signup requests.
     */
    private String groupName;

    public OnboardingRepository(ServiceLocator app){
        this.app = app;
    }

    /**
     * Uploads locally saved attribution data, if any, and clears it locally
     */
    final LiveData<Resource<Void>> uploadAttributionForExistingAccount(){
        z<Resource<Void>> result = new z<>();
        Attribution attribution = getAttribution();
        // With nothing to upload, the holder gets an error (code 2) at once and no request is
        // sent. SignupCallback still treats that as the upload having answered.
        if(attribution == null){
            result.b(new Resource(2, null, "No Attribution Found"));
        } else{
            // Cleared before the request is sent, so a second call while this one is pending finds
            // null and takes the error branch instead of uploading again.
            app.getUserRepo().setAttribution((Attribution) null);

            UserEmailsRequest req = new UserEmailsRequest();
            req.id = attribution.eventId;
            req.hash = attribution.eventHash;
            // The email list is present even when the attribution has no email, in which case it
            // is empty. A single address is lowercased.
            req.emails = new ArrayList<>();
            if(attribution.email != null){
                req.emails.add(attribution.email.toLowerCase());
            }

            app.getDbRepo().addEmails(req, new AttributionUploadCallback(this, result));
        }
        return result;
    }

    /**
     * Sends the entered code with the stored phone digits. SetOptedInCallback sets optedIn on
     * success, and the holder starts with an empty Resource until the call reports back.
     */
    public LiveData<Resource<Void>> joinGroup(int code){
        z<Resource<Void>> result = new z<>();
        result.b(new Resource());
        VerifyCodeRequest request = new VerifyCodeRequest();
        request.phone = this.getGroupName();
        request.code = code;
        app.getDbRepo().verifyCode(request, new SetOptedInCallback(this, result));
        return result;
    }

    /**
     * Reads the id of the current user, so it must run after a profile is saved. In this code that
     * happens when SignupCallback saves the profile before signup success is reported.
     */
    public void persistOptIn(){
        app.getUserRepo().setOptedIn(true, app.getUserRepo().getCurrentUser().id);
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOptedIn(boolean optedIn) {
        this.optedIn = optedIn;
    }

    /**
     * Not cached: each call reads the user repository, so it reflects the clearing done by the
     * upload path.
     */
    public Attribution getAttribution() {
        return app.getUserRepo().getAttribution();
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSource() {
        return source;
    }

    /**
     * Asks the server about the stored phone digits together with the current token. The view
     * model uses it both for the first submit and for a resend, each time with a fresh token.
     */
    public LiveData<Resource<GuestAction>> fetchAccountDetails(){
        VerifyPhoneRequest request = new VerifyPhoneRequest();
        request.phone = getGroupName();
        request.token = getLastName();
        z<Resource<GuestAction>> result = new z<>();
        result.b(new Resource());
        app.getDbRepo().verifyPhone(request, new FetchProfileCallback(this, result));
        return result;
    }

    /**
     * Restores all nine onboarding fields from the OnboardingData record written by
     * saveAttribution. The Attribution held by the user repository is not read here.
     */
    public void loadAttribution(){
        OnboardingData data = app.getUserRepo().getOnboardingData();
        this.avatarPath = data.avatarPath;
        this.lastName = data.lastName;
        this.firstName = data.firstName;
        this.optedIn = data.optedIn;
        this.source = data.source;
        this.groupName = data.groupName;
        this.countryCode = data.countryCode;
        this.countryIso = data.countryIso;
        this.timestamp = data.timestamp;
    }

    /**
     * Snapshots the same nine fields into a new OnboardingData and hands it to the user repository
     * for loadAttribution to read back.
     */
    public void saveAttribution(){
        OnboardingData data = new OnboardingData();
        data.avatarPath = this.avatarPath;
        data.lastName = this.lastName;
        data.firstName = this.firstName;
        data.source = this.source;
        data.groupName = this.groupName;
        data.optedIn = this.optedIn;
        data.countryCode = this.countryCode;
        data.countryIso = this.countryIso;
        data.timestamp = this.timestamp;
        app.getUserRepo().saveOnboardingData(data);
    }

    /**
     * Builds the signup request from the stored fields plus any attribution. It returns a holder
     * that SignupCallback fills once the account exists and the follow-up attribution upload has
     * answered.
     */
    public LiveData<Resource<UserProfile>> createAccount(){
        x<Resource<UserProfile>> result = new x<>();
        result.b(new Resource());
        AddUserRequest req = new AddUserRequest();
        req.phoneToken = getLastName();
        req.phone = getGroupName();
        req.name = getFirstName();
        // optedIn is true here only if SetOptedInCallback ran and cancelOptIn did not reset it
        // afterwards.
        req.verified = optedIn;
        req.notifyOnUpload = true;
        // add that attribution info if it exists
        Attribution attribution = getAttribution();
        // Without attribution, eventId, eventHash and emails are left unset on the request.
        if(attribution != null){
            req.eventId = attribution.eventId;
            req.eventHash = attribution.eventHash;

            List<String> emails = new ArrayList<>();
            String email = attribution.email;
            if(email != null){
                emails.add(email);
            }
            // filter any duplicates
            Map<String, String> map = new HashMap<>();
            // Lowercased addresses become map keys, so duplicates collapse. With at most one email
            // here the list has zero or one entry, and HashMap key order is unspecified.
            for(String emailStr : emails){
                map.put(emailStr.toLowerCase(), null);
            }
            req.emails = new ArrayList<>();
            req.emails.addAll(new ArrayList<>(map.keySet()));
        }

        app.getDbRepo().addUser(req, new SignupCallback(this, result));
        return result;
    }
}
