/*
 * Declares the settings contract the app codes against: the current account with its login
 * updates, saving and logout; per-event review state and dialog and sharing flags; permission,
 * terms and do-not-sell flags; contacts, background, key-refresh and open-tracking timestamps; and
 * referral and onboarding data. SharedAppSettings implements it over SharedPreferences, keeping
 * the account in memory.
 */
package com.evlarix.veri.account;

import android.content.Context;

import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.model.AssetCacheEntry;
import com.evlarix.veri.onboarding.repository.OnboardingData;

import java.util.List;

public interface AppSettings {
    int getAppVersion(Context context);

    int incrementCounter(Context context, String key);

    /**
     * In SharedAppSettings this returns the cached account, which stays null until restoreAccount
     * or setAccountFromLogin sets it.
     */
    AccountData getAccount();

    AssetCacheEntry getEventReviewState(Context context, long eventId);

    void saveEventReviewState(Context context, AssetCacheEntry eventReviewState);

    void setPermissionsDenied(Context context, String permission, boolean val);

    void setShowSsMsg(Context context, boolean val);

    void saveAccount(AccountData accountData);

    void setAccountFromLogin(UserProfile body, String accessToken, boolean shouldUpdateAnalytics);

    void setReferrer(Attribution attribution);

    void setOnboardingData(OnboardingData data);

    void setCompletedEvents(List<Long> eventIds);

    void setTosAccepted(boolean accepted, long id);

    boolean isUploadingDialogShown(long eventId);

    boolean isPermissionDenied(String permission);

    OnboardingData getOnboardingData();

    void setUploadingDialogShown(long eventId);

    void setAppVersion(Context context);

    void setFirstAppOpenDone();

    void clearNotificationCounts(Context context);

    boolean isFirstShareSessionSet(long eventId);

    void setFirstShareSessionSet(long eventId);

    boolean isFirstAppOpen();

    boolean isMigrationNeeded(Context context);

    long getContactsUpdateTime();

    void setContactsUpdateTime(long timeStamp);

    void recordBackgroundTime();

    /**
     * Acceptance is tracked per id, so a true result for one id says nothing about another.
     */
    boolean isTosAccepted(long id);

    long getBackgroundTime();

    void setAwsKeyUpdateTime(long timeStamp);

    List<Long> getCompletedEvents();

    void setStathatOpenTracked(long timeStamp);

    void restoreAccount();

    void logout();

    Attribution getReferrer();

    long getAwsKeyUpdateTime();

    long getStathatOpenTracked();

    void setDoNotSellSent();

    boolean isDoNotSellSent();
}
