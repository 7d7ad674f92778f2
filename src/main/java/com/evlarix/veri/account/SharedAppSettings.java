/*
 * Implements AppSettings on two SharedPreferences files: prefs holds app and per-event flags,
 * counters, timestamps, event review state and the encoded account record, while userPrefs holds
 * terms acceptance, referral attribution, onboarding data, key-refresh and open-tracking times and
 * the do-not-sell flag. The current account is cached in a field: restoreAccount loads it through
 * an AccountStore, setAccountFromLogin copies a login profile into it, saves it and refreshes
 * analytics traits once events load, and logout sets it to null. Complex values are stored as Gson
 * JSON strings, and most writes use apply, which persists asynchronously.
 */
package com.evlarix.veri.account;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.AssetCacheEntry;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.onboarding.repository.OnboardingData;
import com.evlarix.veri.repository.event.EventsRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedAppSettings implements AppSettings {
    private final String logTag = "AccountHandler";
    private final String contactsUpdateTimeKey = "key_contacts_update_time";
    private final String backgroundTimeKey = "background_time";
    private final String showSsMsgKey = "key_show_ss_msg";
    private final String thumbnailSizeKey = "key_thumbnail_size";
    private final String completedEventsKey = "key_completed_events";
    private final String permissionsDeniedKey = "key_permissions_denied";
    private final String adminTipsKey = "key_admin_tips";
    private final String firstAppOpenKey = "key_first_app_open";
    private final String firstShareSessionSetKey = "key_first_share_session_set";
    private final String awsKeyUpdateKey = "key_aws_key_update";
    private final String stathatOpenTrackedKey = "key_stathat_open_tracked";
    /**
     * Joined with the event id, so event 42 keeps its review state under
     * key_event_review_state_42.
     */
    private final String eventReviewStateKeyPrefix = "key_event_review_state_";
    private final String appVersionKey = "key_app_version";
    /**
     * setTosAccepted and isTosAccepted append the id with no separator, so id 7 uses
     * key_show_tos_v27.
     */
    private final String showTosV2Key = "key_show_tos_v2";
    private final String showTipsKey = "key_show_tips";
    private final String showPhotosTipsKey = "key_show_photos_tips";
    private final String showUploadingDialogKey = "key_show_uploading_dialog";
    private final String onboardingDataKey = "key_onboarding_data";
    Context context;
    /**
     * App-wide file; logout clears every key in it, including the account record and the
     * first-open and version flags.
     */
    SharedPreferences prefs;
    /**
     * Second file that logout leaves intact apart from resetting the do-not-sell flag, so terms
     * acceptance, referral, onboarding data and key-refresh time survive it.
     */
    SharedPreferences userPrefs;
    /**
     * Must be set, by setAccountStore or restoreAccount, before saveAccount, setAccountFromLogin
     * or logout runs, since they call it directly.
     */
    private AccountStore accountStore;
    /**
     * Cached account; null until restoreAccount finds a stored record or setAccountFromLogin
     * creates one, and null again after logout.
     */
    private AccountData account;

    /**
     * No account is loaded here, so restoreAccount must be called first. If both names are equal
     * the two fields share one file, and logout's clear then also erases what userPrefs holds.
     */
    public SharedAppSettings(Application app, String appSettingsName, String userPrefsName) {
        context = app;
        prefs = app.getSharedPreferences(appSettingsName, Context.MODE_PRIVATE);
        userPrefs = app.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
    }

    private String getEventReviewStateKey(long eventId) {
        return eventReviewStateKeyPrefix + String.valueOf(eventId);
    }

    public int getAppVersion(Context context) {
        return prefs.getInt(appVersionKey, -1);
    }

    /**
     * A missing key counts as 0, so the first call for a key stores and returns 1; counters live
     * in prefs and so reset on logout.
     */
    public int incrementCounter(Context context, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        int newVal = prefs.getInt(key, 0) + 1;
        editor.putInt(key, newVal);
        editor.apply();
        return newVal;
    }

    public AccountData getAccount() {
        return account;
    }

    public AssetCacheEntry getEventReviewState(Context context, long eventId) {
        Gson gson = new Gson();
        // A missing key yields the empty string, which Gson parses to null, so an event with no
        // saved state returns null.
        String jsonState = prefs.getString(getEventReviewStateKey(eventId), "");
        return gson.fromJson(jsonState, AssetCacheEntry.class);
    }

    public void saveEventReviewState(Context context, AssetCacheEntry eventReviewState) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getEventReviewStateKey(eventReviewState.eventId), new Gson().toJson(eventReviewState, AssetCacheEntry.class));
        editor.apply();
    }

    public void setPermissionsDenied(Context context, String permission, boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permissionsDeniedKey + "_" + permission, val);
        editor.apply();
    }

    public void setShowSsMsg(Context context, boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(showSsMsgKey, val);
        editor.apply();
    }

    public void saveAccount(AccountData accountData) {
        // Persists the argument without changing the cached account, so getAccount keeps returning
        // the previous object unless the caller passed that same object.
        accountStore.save(accountData, prefs);
    }

    public void setAccountStore(AccountStore accountStore) {
        this.accountStore = accountStore;
    }

    public void setAccountFromLogin(UserProfile body, String accessToken, boolean shouldUpdateAnalytics) {
        // An existing cached object is updated in place, so references already handed out by
        // getAccount see the new values; otherwise a new object becomes the cached account.
        AccountData accountData = account;

        if (accountData == null) {
            accountData = new AccountData();
            account = accountData;
        }

        accountData.id = body.userId;
        accountData.phone = body.phone;
        accountData.name = body.name;
        accountData.email = body.email;
        accountData.s3AccessKey = body.s3AccessKey;
        accountData.s3SecretKey = body.s3SecretKey;
        accountData.s3SessionToken = body.s3SessionToken;
        accountData.notifyOnUpload = body.notifyOnUpload;
        accountData.verified = body.verified;
        accountData.wifiOnly = body.wifiOnly;
        accountData.tkUserId = body.tkUserId;

        // A null or empty token leaves the account's current token as it was, null for a freshly
        // created object.
        if (accessToken != null && !accessToken.isEmpty()) {
            accountData.accessToken = accessToken;
        }

        // The store writes with commit, so the record is on disk before the analytics and events
        // calls below.
        accountStore.save(accountData, prefs);
        if (shouldUpdateAnalytics) {
            Analytics.setUserId(accountData.id);
        }

        EventListCallback eventListCallback = new EventListCallback() {
            @Override
            public void onEventsLoaded(List<Event> events) {
                // Reads the account field when events arrive rather than the local variable, so it
                // uses whatever is cached then, which may be null after a logout.
                Analytics.setTraits(AppUtils.buildUserProperties(context, account, events));
            }
        };
        EventsRepository.getInstance().queryEvents(eventListCallback);
    }

    public void setReferrer(Attribution attribution) {
        SharedPreferences.Editor editor = userPrefs.edit();
        // A null attribution is stored as the empty string, which getReferrer turns back into
        // null.
        String userProfileStr = attribution != null ? new Gson().toJson(attribution, Attribution.class) : "";
        editor.putString("key_referrer_content", userProfileStr);
        editor.apply();
    }

    public void setOnboardingData(OnboardingData data) {
        SharedPreferences.Editor editor = userPrefs.edit();
        // Gson writes a null argument as the text null, which getOnboardingData parses back to
        // null.
        editor.putString(onboardingDataKey, new Gson().toJson(data));
        editor.apply();
    }

    public void setCompletedEvents(List<Long> eventIds) {
        // Ids become decimal strings in a set, so duplicates collapse and order is lost: [5, 5, 9]
        // is saved as {"5", "9"}.
        Set<String> eids = new HashSet<>();
        for (Long eventId : eventIds) {
            eids.add(String.valueOf(eventId.longValue()));
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(completedEventsKey, eids);
        editor.apply();
    }

    public void setTosAccepted(boolean accepted, long id) {
        VeriLog.logInfo(logTag, "user has accepted TOS");
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean(showTosV2Key + id, accepted);
        // commit rather than apply, so acceptance for this id is on disk before the method
        // returns.
        editor.commit();
    }

    public boolean isUploadingDialogShown(long eventId) {
        // Per-event key, e.g. event 42 uses key_show_uploading_dialog_42; false until
        // setUploadingDialogShown writes it.
        String uploadDlgShownKey = showUploadingDialogKey + "_" + eventId;
        return prefs.getBoolean(uploadDlgShownKey, false);
    }

    public boolean isPermissionDenied(String key) {
        return prefs.getBoolean(permissionsDeniedKey + "_" + key, false);
    }

    public OnboardingData getOnboardingData() {
        String onboardingJson = userPrefs.getString(onboardingDataKey, "");
        return new Gson().fromJson(onboardingJson, OnboardingData.class);
    }

    public void setUploadingDialogShown(long eventId) {
        String uploadDlgShownKey = showUploadingDialogKey + "_" + eventId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(uploadDlgShownKey, true);
        editor.apply();
    }

    public void setAppVersion(Context context) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appVersionKey, 211601);
        editor.apply();
    }

    public void setFirstAppOpenDone() {
        SharedPreferences.Editor editor = prefs.edit();
        // Written as false because isFirstAppOpen treats an absent key as true.
        editor.putBoolean(firstAppOpenKey, false);
        editor.apply();
    }

    public void clearNotificationCounts(Context context) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("notification_count_friends");
        editor.remove("notification_count_likes");
        editor.remove("notification_count_replies");
        editor.remove("notification_tagged");
        editor.remove("notification_uploads_count");
        editor.apply();
    }

    public boolean isFirstShareSessionSet(long eventId) {
        return prefs.getBoolean(firstShareSessionSetKey + "_" + eventId, false);
    }

    public void setFirstShareSessionSet(long eventId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(firstShareSessionSetKey + "_" + eventId, true);
        editor.apply();
    }

    public boolean isFirstAppOpen() {
        return prefs.getBoolean(firstAppOpenKey, true);
    }

    public boolean isMigrationNeeded(Context context) {
        return false;
    }

    public long getContactsUpdateTime() {
        return prefs.getLong(contactsUpdateTimeKey, -1L);
    }

    public void setContactsUpdateTime(long timeStamp) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(contactsUpdateTimeKey, timeStamp);
        editor.apply();
    }

    public void recordBackgroundTime() {
        SharedPreferences.Editor editor = prefs.edit();
        long backgroundTime = System.currentTimeMillis();
        editor.putLong(backgroundTimeKey, backgroundTime);
        editor.apply();
    }

    public boolean isTosAccepted(long id) {
        return userPrefs.getBoolean(showTosV2Key + id, false);
    }

    public long getBackgroundTime() {
        return prefs.getLong(backgroundTimeKey, -1);
    }

    public void setAwsKeyUpdateTime(long timeStamp) {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putLong(awsKeyUpdateKey, timeStamp);
        editor.apply();
    }

    public List<Long> getCompletedEvents() {
        // A missing key gives an empty list. List order follows the set's iteration, not the order
        // passed to setCompletedEvents.
        Set<String> eventIds = prefs.getStringSet(completedEventsKey, new HashSet<String>());
        List<Long> eids = new ArrayList<>();
        for (String id : eventIds) {
            eids.add(Long.valueOf(id));
        }

        return eids;
    }

    public void setStathatOpenTracked(long timeStamp) {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putLong(stathatOpenTrackedKey, timeStamp);
        editor.apply();
    }

    public void restoreAccount() {
        // Does nothing when an account is already cached, so it never overwrites data set by
        // setAccountFromLogin.
        if (account == null) {
            if (accountStore == null) {
                setAccountStore(new SharedPrefsAccountStore());
            }

            if (accountStore.hasAccount(prefs)) {
                account = accountStore.load(prefs);
                Log.i(logTag, "restored account: " + account);
            } else {
                VeriLog.logInfo(logTag, "no account found in storage");
            }
        }
    }

    public void logout() {
        // The cached account is dropped first; the store's clear and then editor.clear both act on
        // prefs, so after the commit every key there is gone.
        account = null;
        accountStore.clear(prefs);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        if (!appsFlyer.isTrackingStopped()) {
            appsFlyer.stopTracking(true, context);
        }
        // Only this userPrefs key is reset, so isDoNotSellSent returns false afterwards.
        userPrefs.edit().putBoolean("is_sent_do_not_sell", false).apply();
        Analytics.flush();
    }

    public Attribution getReferrer() {
        String attributionJson = userPrefs.getString("key_referrer_content", "");
        Attribution attribution = null;
        // Empty text, from an absent key or a stored null attribution, returns null without
        // parsing.
        if (!attributionJson.isEmpty()) {
            attribution = new Gson().fromJson(attributionJson, Attribution.class);
            VeriLog.logInfo(logTag, "retriving attribution: event_id:" + attribution.eventId + ", hfn: " + attribution.hostFirstName + ", cfn: " + attribution.cohostFirstName + ", email: " + attribution.email + ", hash: " + attribution.eventHash);
        }
        return attribution;
    }

    public long getAwsKeyUpdateTime() {
        return userPrefs.getLong(awsKeyUpdateKey, -1L);
    }

    public long getStathatOpenTracked() {
        return userPrefs.getLong(stathatOpenTrackedKey, -1L);
    }

    public void setDoNotSellSent() {
        userPrefs.edit().putBoolean("is_sent_do_not_sell", true).apply();
    }

    public boolean isDoNotSellSent() {
        return userPrefs.getBoolean("is_sent_do_not_sell", false);
    }
}
