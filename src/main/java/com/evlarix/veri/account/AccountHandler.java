/*
 * Keeps the signed-in account and the per-user and per-event settings in two SharedPreferences
 * files. accountPrefs holds data tied to the user and is wiped by logOut; appPrefs holds TOS
 * acceptance, attribution, onboarding and tracking times, which survive a logout. The AccountData
 * is cached in account and persisted through a pluggable AccountStorage. restoreAccount falls back
 * to SharedPrefsAccountStorage, and storage must be set before saveAccount, updateAccount or
 * logOut run.
 */
package com.evlarix.veri.account;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import c.b.c.p;

import com.appsflyer.AppsFlyerLib;
import com.evlarix.veri.AppLogger;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.api.response.UserProfile;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.model.ReviewState;
import com.evlarix.veri.onboarding.data.OnboardingData;
import com.evlarix.veri.result.events.EventsRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountHandler implements AccountApi {
    private final String tag = "AccountHandler";

    /**
     * Per-user file: logOut clears every key here, so flags such as isFirstAppOpen and the
     * permission-denied flags return to their defaults.
     */
    SharedPreferences accountPrefs;
    /**
     * Survives logOut, except for the do-not-sell flag, which logOut sets back to false.
     */
    SharedPreferences appPrefs;
    /**
     * Null until restoreAccount finds a stored account or updateAccount creates one; logOut sets
     * it back to null.
     */
    AccountData account;
    /**
     * Null until setStorage or restoreAccount assigns it.
     */
    private AccountStorage storage;

    // keys
    private final String KEY_CONTACTS_UPDATE_TIME = "key_contacts_update_time";
    private final String KEY_BACKGROUND_TIME = "background_time";
    private final String KEY_SHOW_SS_MSG = "key_show_ss_msg";
    private final String KEY_THUMBNAIL_SIZE = "key_thumbnail_size";
    private final String KEY_COMPLETED_EVENTS = "key_completed_events";
    private final String KEY_PERMISSIONS_DENIED = "key_permissions_denied";
    private final String FK_ADMIN_TIPS = "key_admin_tips";
    private final String KEY_FIRST_APP_OPEN = "key_first_app_open";
    private final String KEY_FIRST_SHARE_SESSION_SET = "key_first_share_session_set";
    private final String KEY_AWS_KEY_UPDATE = "key_aws_key_update";
    private final String KEY_STATHAT_OPEN_TRACKED = "key_stathat_open_tracked";
    /**
     * Joined to the event id with no separator, so event 42 gives key_event_review_state_42.
     */
    private final String KEY_EVENT_REVIEW_STATE_PREFIX = "key_event_review_state_";
    private final String KEY_APP_VERSION = "key_app_version";
    /**
     * Concatenated directly with the event id, so event 42 gives key_show_tos_v242.
     */
    private final String KEY_SHOW_TOS_V2 = "key_show_tos_v2";
    private final String KEY_SHOW_TIPS = "key_show_tips";
    private final String KEY_SHOW_PHOTOS_TIPS = "key_show_photos_tips";
    private final String KEY_SHOW_UPLOADING_DIALOG = "key_show_uploading_dialog";
    private final String KEY_ONBOARDING_DATA = "key_onboarding_data";

    /**
     * Also read by AccountEventsListener to build traits, and used by logOut to stop tracking.
     */
    Context context;

    /**
     * Opens both preference files in private mode under the given names; account and storage stay
     * null here.
     */
    public AccountHandler(Application app, String userPrefs, String appPrefs) {
        this.context = app;
        this.accountPrefs = app.getSharedPreferences(userPrefs, Context.MODE_PRIVATE);
        this.appPrefs = app.getSharedPreferences(appPrefs, Context.MODE_PRIVATE);
    }

    private String buildReviewStateKey(long eventId) {
        return KEY_EVENT_REVIEW_STATE_PREFIX + eventId;
    }

    @Override
    public int incrementCounter(Context context, String key) {
        // Read-modify-write: an absent key counts as 0, so the first call stores and returns 1.
        // apply updates the in-memory values at once, so the next call sees the new count.
        SharedPreferences.Editor editor = accountPrefs.edit();
        int currentCount = accountPrefs.getInt(key, 0);
        currentCount++;
        editor.putInt(key, currentCount);
        editor.apply();
        return currentCount;
    }

    @Override
    public AccountData getAccount() {
        return this.account;
    }

    @Override
    public ReviewState getEventReviewState(Context context, long eventId) {
        String key = buildReviewStateKey(eventId);
        // A missing entry is passed on as the empty string.
        return new p().a(accountPrefs.getString(key, ""), ReviewState.class);
    }

    @Override
    public void setUploadingDialogShown(long eventId) {
        // The key is the prefix, an underscore and the event id, the same key
        // isUploadingDialogShown builds.
        String key = KEY_SHOW_UPLOADING_DIALOG + "_" + eventId;
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    @Override
    public void setAppVersion(Context context) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        // Writes a fixed constant without consulting context; getAppVersion returns -1 until this
        // runs.
        editor.putInt(KEY_APP_VERSION, 211503);
        editor.apply();
    }

    @Override
    public void saveEventReviewState(Context context, ReviewState reviewState) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        // Keyed by the review state's own eventId, so getEventReviewState with that id reads it
        // back.
        editor.putString(buildReviewStateKey(reviewState.eventId),  new p().a(reviewState,
                ReviewState.class));
        editor.apply();
    }

    @Override
    public void setPermissionDenied(Context context, String permission, boolean value) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        // The key is the prefix, an underscore and the permission name, the same key
        // isPermissionDenied builds.
        editor.putBoolean(KEY_PERMISSIONS_DENIED + "_" + permission, value);
        editor.apply();
    }

    @Override
    public void setShowSsMessage(Context context, boolean value) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putBoolean(KEY_SHOW_SS_MSG, value);
        editor.apply();
    }

    @Override
    public void saveAccount(AccountData accountData) {
        // Requires storage to be set already, by setStorage or restoreAccount.
        storage.saveAccount(accountData, accountPrefs);
    }

    public void setStorage(AccountStorage storage) {
        this.storage = storage;
    }

    @Override
    public void updateAccount(UserProfile resource, String accessToken, boolean notifyAnalytics) {
        // Created on first use; after that fields are overwritten in place, so a field not copied
        // below keeps its earlier value.
        if (this.account == null) {
            this.account = new AccountData();
        }
        this.account.id = resource.id;
        this.account.phone = resource.phone;
        this.account.name = resource.name;
        this.account.email = resource.email;
        this.account.s3AccessKey = resource.s3AccessKey;
        this.account.s3SecretKey = resource.s3SecretKey;
        this.account.s3SessionToken = resource.s3SessionToken;
        this.account.notifyOnUpload = resource.notifyOnUpload;
        this.account.verified = resource.verified;
        this.account.wifiOnly = resource.wifiOnly;
        this.account.tkUserId = resource.tkUserId;
        // A null or empty token keeps the stored one, so a profile refresh that carries no token
        // doesn't erase it.
        if (accessToken != null && !accessToken.isEmpty()) {
            this.account.accessToken = accessToken;
        }
        // Persisted on every update, whether or not analytics is told.
        storage.saveAccount(account, accountPrefs);
        if (notifyAnalytics) {
            Analytics2.identify(account.id);
        }
        // Always runs; the listener builds traits from the account just updated and the returned
        // events.
        EventsRepository.getInstance().applyEventUpdate(new AccountEventsListener(this));
    }

    @Override
    public void setReferrerContent(Attribution referrerContent) {
        SharedPreferences.Editor editor = appPrefs.edit();
        String data = "";
        // Null is stored as the empty string, which getReferrerContent treats as absent and
        // answers with null.
        if (referrerContent != null) {
            data = new p().a(referrerContent, Attribution.class);
        }
        editor.putString("key_referrer_content", data);
        editor.apply();
    }

    @Override
    public void setOnboardingData(OnboardingData onboardingData) {
        SharedPreferences.Editor editor = appPrefs.edit();
        // Kept in appPrefs, so onboarding data survives logOut.
        editor.putString(KEY_ONBOARDING_DATA, new p().a(onboardingData));
        editor.apply();
    }

    @Override
    public void setCompletedEvents(List<Long> completedEvents) {
        // Preferences store only string sets, so ids are turned into strings; duplicates collapse
        // and order is lost, so [5, 3, 5] is stored as {"5", "3"}.
        Set<String> values = new HashSet<>();
        for (long eventId : completedEvents) {
            values.add(String.valueOf(eventId));
        }
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putStringSet(KEY_COMPLETED_EVENTS, values);
        editor.apply();
    }

    @Override
    public void setTosAccepted(boolean value, long eventId) {
        AppLogger.logInfo(tag, "user has accepted TOS");
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean(KEY_SHOW_TOS_V2 + eventId, value);
        // commit writes synchronously, unlike the apply calls elsewhere, so acceptance is on disk
        // before this returns.
        editor.commit();
    }

    @Override
    public boolean isPermissionDenied(String permission) {
        String key = KEY_PERMISSIONS_DENIED + "_" + permission;
        return accountPrefs.getBoolean(key, false);
    }

    @Override
    public int getAppVersion(Context context) {
        // -1 means setAppVersion hasn't run since accountPrefs was last cleared.
        return accountPrefs.getInt(KEY_APP_VERSION, -1);
    }

    @Override
    public void restoreAccount() {
        // Loads only when nothing is cached, so an account set by updateAccount is never replaced
        // by the stored copy.
        if (this.account == null) {
            // fall back to shared-preferences storage
            if (storage == null) {
                setStorage(new SharedPrefsAccountStorage());
            }
            if (storage.hasAccount(accountPrefs)) {
                this.account = storage.loadAccount(accountPrefs);
                Log.i(tag, "restored account: " + account);
            } else {
                // account stays null here, so callers of getAccount must handle null.
                AppLogger.logInfo(tag, "no account found in storage");
            }
        }
    }

    @Override
    public void setFirstShareSessionSet(long eventId) {
        // Same key format as isFirstShareSessionSet: prefix, underscore, event id.
        String key = KEY_FIRST_SHARE_SESSION_SET + "_" + eventId;
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    @Override
    public Attribution getReferrerContent() {
        Attribution referrerContent = null;
        String data = appPrefs.getString("key_referrer_content", "");
        // Only a non-empty value is parsed, and the parsed fields are then logged; an empty value
        // returns null.
        if (!data.isEmpty()) {
            referrerContent = new p().a(data, Attribution.class);
            AppLogger.logInfo(tag, "retriving attribution: event_id:" + referrerContent.eventId
                    + ", hfn: " + referrerContent.hostFirstName + ", cfn: " + referrerContent.cohostFirstName
                    + ", email: " + referrerContent.email + ", hash: " + referrerContent.eventHash);
        }
        return referrerContent;
    }

    @Override
    public void setStathatOpenTracked(long stathatOpenTracked) {
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putLong(KEY_STATHAT_OPEN_TRACKED, stathatOpenTracked);
        editor.apply();
    }

    @Override
    public void clearNotificationCounts(Context context) {
        // Removes the five notification counter keys; removing an absent key has no effect.
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.remove("notification_count_friends");
        editor.remove("notification_count_likes");
        editor.remove("notification_count_replies");
        editor.remove("notification_tagged");
        editor.remove("notification_uploads_count");
        editor.apply();
    }

    @Override
    public void logOut() {
        // Clears the cached account, then the stored account, then every accountPrefs key with a
        // synchronous commit, before tracking is stopped and analytics flushed.
        this.account = null;
        storage.clearAccount(accountPrefs);
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.clear();
        editor.commit();

        // stop AppsFlyer tracking
        if (!AppsFlyerLib.getInstance().isTrackingStopped()) {
            // Checked first so tracking that is already stopped is left alone.
            AppsFlyerLib.getInstance().stopTracking(true, context);
        }
        // The only appPrefs value logOut touches; isDoNotSellSent is false until markDoNotSellSent
        // runs again.
        appPrefs.edit().putBoolean("is_sent_do_not_sell", false).apply();
        Analytics2.flush();
    }

    @Override
    public void setAwsKeyUpdateTime(long awsKeyUpdateTime) {
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putLong(KEY_AWS_KEY_UPDATE, awsKeyUpdateTime);
        editor.apply();
    }

    @Override
    public boolean needsMigration(Context context) {
        // Always false; context is not consulted.
        return false;
    }

    @Override
    public long getStathatOpenTracked() {
        return appPrefs.getLong(KEY_STATHAT_OPEN_TRACKED, -1);
    }

    @Override
    public void setContactsUpdateTime(long updateTime) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putLong(KEY_CONTACTS_UPDATE_TIME, updateTime);
        editor.apply();
    }

    @Override
    public OnboardingData getOnboardingData() {
        String data = appPrefs.getString(KEY_ONBOARDING_DATA, "");
        // A missing entry is passed on as the empty string.
        return new p().a(data, OnboardingData.class);
    }

    @Override
    public boolean isUploadingDialogShown(long eventId) {
        String key = KEY_SHOW_UPLOADING_DIALOG + "_" + eventId;
        return accountPrefs.getBoolean(key, false);
    }

    @Override
    public long getBackgroundTime() {
        // -1 until saveBackgroundTime runs, and again after logOut clears accountPrefs.
        return accountPrefs.getLong(KEY_BACKGROUND_TIME, -1);
    }

    @Override
    public boolean hasAcceptedTos(long eventId) {
        // Must build the same concatenated key as setTosAccepted.
        String key = KEY_SHOW_TOS_V2 + eventId;
        return appPrefs.getBoolean(key, false);
    }

    @Override
    public void markAppOpened() {
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putBoolean(KEY_FIRST_APP_OPEN, false);
        editor.apply();
    }

    @Override
    public boolean isFirstShareSessionSet(long eventId) {
        String key = KEY_FIRST_SHARE_SESSION_SET + "_" + eventId;
        return accountPrefs.getBoolean(key, false);
    }

    @Override
    public void markDoNotSellSent() {
        appPrefs.edit().putBoolean("is_sent_do_not_sell", true).apply();
    }

    @Override
    public long getAwsKeyUpdateTime() {
        return appPrefs.getLong(KEY_AWS_KEY_UPDATE, -1);
    }

    @Override
    public long getContactsUpdateTime() {
        return accountPrefs.getLong(KEY_CONTACTS_UPDATE_TIME, -1);
    }

    @Override
    public List<Long> getCompletedEvents() {
        // Defaults to an empty set, giving an empty list; the order follows the set's iteration,
        // not the order given to setCompletedEvents.
        Set<String> values = accountPrefs.getStringSet(KEY_COMPLETED_EVENTS, new HashSet<>());
        List<Long> eventIds = new ArrayList<>();
        for (String strId : values) {
            eventIds.add(Long.valueOf(strId));
        }
        return eventIds;
    }

    @Override
    public boolean isDoNotSellSent() {
        return appPrefs.getBoolean("is_sent_do_not_sell", false);
    }

    @Override
    public boolean isFirstAppOpen() {
        // True until markAppOpened stores false; logOut clears it, so the next open counts as the
        // first again.
        return accountPrefs.getBoolean(KEY_FIRST_APP_OPEN, true);
    }

    @Override
    public void saveBackgroundTime() {
        SharedPreferences.Editor editor = accountPrefs.edit();
        // Wall-clock milliseconds, read back by getBackgroundTime.
        editor.putLong(KEY_BACKGROUND_TIME, System.currentTimeMillis());
        editor.apply();
    }

}
