/*
 * Keeps the settings screen's state in LiveData. It loads values from the user repository's
 * account and writes edits back through the data repository. setSession must come first, because
 * the account and both repositories are reached through session. The on...Changed methods compare
 * edits with the stored account and raise hasChanges. save checks the email and sends the update,
 * while back and discard either keep pending edits or reload from the account. Results the screen
 * must act on are posted to navigationEvents as integer codes, each wrapped in a new Event; save
 * errors from the server go to errorMessage.
 */
package com.evlarix.veri.homefeed.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.NotificationSettings;
import com.evlarix.veri.contacts.PhoneUtils;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.viewmodel.Event;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class SettingsViewModel extends ViewModel {

    final String tag = "SettingsViewModel";

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^([^@\\s]+)@((?:[-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,})$");

    public static long timeoutMs = 2000;

    /**
     * Set only by setSession; every account lookup and every server call below goes through it.
     */
    private AppComponents session;

    private MutableLiveData<String> name = new MutableLiveData<>();
    private MutableLiveData<String> phoneNumber = new MutableLiveData<>();
    private MutableLiveData<String> phoneCode = new MutableLiveData<>();
    private MutableLiveData<String> email = new MutableLiveData<>();
    private MutableLiveData<Boolean> resendVerificationVisible = new MutableLiveData<>();
    private MutableLiveData<Boolean> wifiOnly = new MutableLiveData<>();
    private MutableLiveData<Boolean> notificationsEnabled = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasChanges = new MutableLiveData<>();
    private MutableLiveData<Event<Integer>> navigationEvents = new MutableLiveData<>();
    private MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private MutableLiveData<File> photoFile = new MutableLiveData<>();

    /**
     * Copies the stored account into the LiveData fields; with no account nothing is set, and
     * earlier values stay.
     */
    private void loadSettings() {
        AccountData account = session.getUserRepo().getAccount();
        if (account != null) {
            name.setValue(account.name);
            String phone = account.phone;
            phoneNumber.setValue(PhoneUtils.getNationalNumber(phone));
            // The country code gets a leading plus, so a returned code of 44 shows as "+44".
            phoneCode.setValue("+" + PhoneUtils.getCountryCode(phone));
            email.setValue(account.email);
            wifiOnly.setValue(account.wifiOnly);
            notificationsEnabled.setValue(account.notifyOnUpload);
            // Clearing the picked photo means that a reload also forgets a picture that was chosen
            // but never saved.
            photoFile.setValue(null);
            // resendVerificationVisible is the negation of account.verified. resendVerification also
            // changes it.
            resendVerificationVisible.setValue(!account.verified);
        }
    }

    // Reports 1 when the user still has an active event, 2 otherwise
    private void checkEventsBeforeDeletion() {
        Analytics.track(new AnalyticsEvent.Builder().setEventName("Settings Interaction").setAction("delete account").build());
        // Any loaded event whose isManager is true makes the result 1; an empty list, or one with
        // no such event, gives 2.
        EventsRepository.getInstance().queryEvents(new EventListCallback() {
            @Override
            public void onEventsLoaded(List<com.evlarix.veri.model.Event> events) {
                boolean hasActiveEvent = false;
                for (com.evlarix.veri.model.Event event : events) {
                    if (event.isManager()) {
                        hasActiveEvent = true;
                    }
                }
                // postValue may be called from any thread and delivers on the main thread, which
                // suits a repository callback whose thread is not fixed here.
                navigationEvents.postValue(hasActiveEvent ? new Event<>(1) : new Event<>(2));
            }
        });
    }

    /**
     * hasChanges is cleared before the request and set again on error, so a failed save still
     * counts as unsaved and onBackPressed sends 20. The photo file itself is not put into the update; a
     * non-null photo only triggers event 15.
     */
    private void saveSettings(String newName, String newEmail, boolean newWifiOnly, boolean newNotificationsEnabled, File photo) {
        hasChanges.setValue(false);
        NotificationSettings update = new NotificationSettings();
        update.wifiOnly = newWifiOnly;
        update.notifyOnUpload = newNotificationsEnabled;
        if (photo != null) {
            navigationEvents.setValue(new Event<>(15));
        }
        update.name = newName;
        update.email = newEmail;
        // Captured before the request so that on success the check compares against the setting as
        // it was before the save, whatever setAccountFromLogin does to the stored account.
        final boolean wasWifiOnly = session.getUserRepo().getAccount().wifiOnly;
        session.getDataRepo().updateUserSettings(update, new Callback<UserProfile>() {
            @Override
            public void onSuccess(final UserProfile profile, Object... params) {
                session.getUserRepo().setAccountFromLogin(profile, null, false);
                // setValue delivers at once to active observers, so an active observer sees 17 and
                // then 16; an inactive one receives only the latest value once it becomes active.
                navigationEvents.setValue(new Event<>(17));
                navigationEvents.setValue(new Event<>(16));
                // 18 follows only when the saved Wi-Fi setting differs from the earlier one, for
                // example false before the save and true in the returned profile.
                if (profile.wifiOnly != wasWifiOnly) {
                    navigationEvents.setValue(new Event<>(18));
                }
            }

            @Override
            public void onError(final String errorMsg) {
                hasChanges.setValue(true);
                errorMessage.setValue(errorMsg);
            }
        });
    }

    private boolean isValidEmail(String email) {
        return email.length() > 0 && EMAIL_PATTERN.matcher(email).matches();
    }

    public void setSession(AppComponents session) {
        this.session = session;
        // A repeated call while edits are pending keeps the shown values instead of reloading them
        // from the account; a null flag counts as no changes.
        if (hasChanges.getValue() == null || !hasChanges.getValue()) {
            loadSettings();
        }
    }

    public void setPhotoFile(File file) {
        photoFile.setValue(file);
        // Picking any file counts as a change, even the same one again.
        hasChanges.setValue(true);
    }

    public void onNameChanged(String value) {
        // The comparison ignores case, so "abc" against a stored "ABC" is no change; these
        // handlers only ever set the flag, and typing back the stored value does not clear it.
        if (!value.equalsIgnoreCase(session.getUserRepo().getAccount().name)) {
            hasChanges.setValue(true);
        }
    }

    public void save(String newName, String newEmail, boolean newWifiOnly, boolean newNotificationsEnabled) {
        // An invalid email posts 19 and sends nothing, leaving hasChanges and the photo as they
        // were.
        if (isValidEmail(newEmail)) {
            saveSettings(newName, newEmail, newWifiOnly, newNotificationsEnabled, photoFile.getValue());
        } else {
            VeriLog.logError("SettingsViewModel", "user entered invalid email: " + newEmail);
            navigationEvents.setValue(new Event<>(19));
        }
    }

    public void onWifiOnlyChanged(boolean enabled) {
        // Analytics is tracked only when the toggle differs from the stored account, so switching
        // back to the stored value is neither tracked nor clears hasChanges.
        if (enabled != session.getUserRepo().getAccount().wifiOnly) {
            hasChanges.setValue(true);
            String action = enabled ? "enable wifi only" : "disable wifi only";
            Analytics.track(new AnalyticsEvent.Builder().setEventName("Settings Interaction").setAction(action).build());
        }
    }

    public void deleteAccount() {
        checkEventsBeforeDeletion();
    }

    public void onEmailChanged(String value) {
        if (!value.equalsIgnoreCase(session.getUserRepo().getAccount().email)) {
            hasChanges.setValue(true);
        }
    }

    public void onNotificationsChanged(boolean enabled) {
        if (enabled != session.getUserRepo().getAccount().notifyOnUpload) {
            hasChanges.setValue(true);
        }
    }

    public void provideFeedback() {
        Analytics.track(new AnalyticsEvent.Builder().setEventName("Settings Interaction").setAction("provide feedback").build());
        navigationEvents.setValue(new Event<>(3));
    }

    public boolean isPermissionDenied(String permission) {
        return session.getUserRepo().isPermissionDenied(permission);
    }

    public void logOut() {
        Analytics.track(new AnalyticsEvent.Builder().setEventName("Settings Interaction").setAction("log out").build());
        session.getDataRepo().logout(new Callback<Void>() {
            @Override
            public void onError(final String errorMsg) {
                navigationEvents.setValue(new Event<>(4));
            }

            @Override
            public void onSuccess(final Void result, Object... params) {
                VeriLog.logInfo("SettingsViewModel", "successfully logged user out");
                // The local account is cleared only after the server confirms; on failure the user
                // stays logged in locally and 4 is posted.
                session.getUserRepo().logout();
                navigationEvents.setValue(new Event<>(5));
            }
        });
    }

    public void viewFaq() {
        Analytics.track(new AnalyticsEvent.Builder().setEventName("Settings Interaction").setAction("view faq").build());
        navigationEvents.setValue(new Event<>(6));
    }

    public void onContactSupportClick() {
        navigationEvents.setValue(new Event<>(7));
    }

    public void onHowItWorksClick() {
        navigationEvents.setValue(new Event<>(8));
    }

    public void onRateAppClick() {
        navigationEvents.setValue(new Event<>(9));
    }

    public void onLegalClick() {
        navigationEvents.setValue(new Event<>(12));
    }

    public LiveData<String> getName() {
        return name;
    }

    public LiveData<String> getPhoneCode() {
        return phoneCode;
    }

    public LiveData<String> getPhoneNumber() {
        return phoneNumber;
    }

    public LiveData<Boolean> getHasChanges() {
        return hasChanges;
    }

    public LiveData<String> getEmail() {
        return email;
    }

    public LiveData<Event<Integer>> getNavigationEvents() {
        return navigationEvents;
    }

    public LiveData<Boolean> getResendVerificationVisible() {
        return resendVerificationVisible;
    }


    public void resendVerification() {
        // Hidden before the request is sent; it comes back only on error, together with 4, the
        // same code that logOut posts on failure, while success posts 13 and leaves it hidden.
        resendVerificationVisible.setValue(false);
        session.getDataRepo().resendVerification(new Callback<Void>() {
            @Override
            public void onError(final String errorMsg) {
                resendVerificationVisible.setValue(true);
                navigationEvents.setValue(new Event<>(4));
            }

            @Override
            public void onSuccess(final Void result, Object... params) {
                navigationEvents.setValue(new Event<>(13));
            }
        });
    }


    public long getAccountId() {
        return session.getUserRepo().getAccount().id;
    }


    public void onProfileImageClick() {
        // Only posts 14; picking the image and passing it to setPhotoFile happen outside this
        // class.
        navigationEvents.setValue(new Event<>(14));
    }

    /**
     * Discards unsaved edits unconditionally, unlike onBackPressed.
     */
    public void discardChanges() {
        loadSettings();
        hasChanges.setValue(false);
        navigationEvents.setValue(new Event<>(21));
    }

    /**
     * With pending edits this sends 20 and keeps them. Otherwise it behaves like discardChanges.
     */
    public void onBackPressed() {
        if (hasChanges.getValue() != null && hasChanges.getValue()) {
            navigationEvents.setValue(new Event<>(20));
        } else {
            loadSettings();
            hasChanges.setValue(false);
            navigationEvents.setValue(new Event<>(21));
        }
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public MutableLiveData<Boolean> getWifiOnly() {
        return wifiOnly;
    }

    public MutableLiveData<Boolean> getNotificationsEnabled() {
        return notificationsEnabled;
    }

    public LiveData<File> getPhotoFile() {
        return photoFile;
    }
}
