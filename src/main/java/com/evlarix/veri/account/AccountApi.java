/*
 * Declares the store for the signed-in account and its settings: the cached AccountData, per-event
 * flags keyed by event id, named counters, timestamps, referral attribution, onboarding data and
 * completed event ids. AccountHandler implements it over two SharedPreferences files. Getters for
 * times and versions return -1 when nothing has been stored.
 */
package com.evlarix.veri.account;

import android.content.Context;

import com.evlarix.veri.api.response.UserProfile;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.model.ReviewState;
import com.evlarix.veri.onboarding.data.OnboardingData;

import java.util.List;

public interface AccountApi {
    AccountData getAccount();

    ReviewState getEventReviewState(Context context, long eventId);

    void setUploadingDialogShown(long eventId);

    void setAppVersion(Context context);

    void saveEventReviewState(Context context, ReviewState reviewState);

    void setPermissionDenied(Context context, String fkStartStoragePermission, boolean b);

    void setShowSsMessage(Context context, boolean showTakeScreenshotMessage);

    void saveAccount(AccountData accountData);

    /**
     * Returns the count after incrementing; in AccountHandler a new key starts at 0, so the first
     * call returns 1.
     */
    int incrementCounter(Context context, String key);

    void updateAccount(UserProfile resource, String accessToken, boolean notify);

    void setReferrerContent(Attribution referrerContent);

    void setOnboardingData(OnboardingData onboardingData);

    void setCompletedEvents(List<Long> completedEvents);

    /**
     * The value comes first and the event id second, the reverse of the other per-event setters.
     */
    void setTosAccepted(boolean b, long eventId);

    boolean isPermissionDenied(String key);

    int getAppVersion(Context context);

    void restoreAccount();

    void setFirstShareSessionSet(long eventId);

    Attribution getReferrerContent();

    void setStathatOpenTracked(long stathatOpenTracked);

    void clearNotificationCounts(Context context);

    void logOut();

    void setAwsKeyUpdateTime(long awsKeyUpdateTime);

    boolean needsMigration(Context context);

    long getStathatOpenTracked();

    void setContactsUpdateTime(long updateTime);

    OnboardingData getOnboardingData();

    boolean isUploadingDialogShown(long eventId);

    long getBackgroundTime();

    boolean hasAcceptedTos(long eventId);

    void markAppOpened();

    boolean isFirstShareSessionSet(long eventId);

    void markDoNotSellSent();

    long getAwsKeyUpdateTime();

    long getContactsUpdateTime();

    List<Long> getCompletedEvents();

    boolean isDoNotSellSent();

    boolean isFirstAppOpen();

    void saveBackgroundTime();
}
