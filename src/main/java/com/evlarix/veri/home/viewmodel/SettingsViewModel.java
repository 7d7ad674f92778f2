/*
 * Backs a settings screen: it copies stored account data into observable holders, tracks whether
 * edited values differ from that data, and sends profile and notification updates through the
 * database repository. UI actions are reported as integer codes wrapped in Event and passed to
 * messages, and several actions also send an analytics event. start must run first, because calls
 * to the user and database repositories go through the appContainer it stores and the no-argument
 * constructor leaves it null. Results come back through UpdateCallback, SaveCallback,
 * LogoutCallback and AdminCheckCallback, which write into the package-private holders.
 */
package com.evlarix.veri.home.viewmodel;

import androidx.lifecycle.L;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.z;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.api.request.UserSettingsRequest;
import com.evlarix.veri.contacts.ContactValidator;
import com.evlarix.veri.result.events.EventsRepository;
import com.evlarix.veri.viewmodel.Event;

import java.io.File;
import java.util.regex.Pattern;

public class SettingsViewModel extends L
{
    final String TAG = "SettingsViewModel";
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^([^@\\s]+)@((?:[-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,})$");
    public static long DELAY_MILLIS = 2000;
    ServiceLocator appContainer;
    private z<String> displayNameData = new z<>();
    private z<String> emailData = new z<>();
    private z<String> phoneData = new z<>();
    private z<String> countryData = new z<>();
    z<Boolean> notifyEnabled = new z<>();
    private z<Boolean> wifiOnlyData = new z<>();
    private z<Boolean> autoDownloadData = new z<>();
    /**
     * Gets true from each change handler when an edited value differs from the stored account data
     * and from setAvatar; start and save read it to decide whether to reload.
     */
    z<Boolean> savingInProgress = new z<>();
    z<Event<Integer>> messages = new z<>();
    z<String> errorMessage = new z<>();
    private z<File> avatarFile = new z<>();

    public SettingsViewModel()
    {
    }

    private void deleteAccount()
    {
        Analytics2.track(new TrackedEvent.Builder()
                .setEventName("Settings Interaction")
                .setAction("delete account").build());

        // the result decides which delete dialog is shown
        EventsRepository.getInstance().applyEventUpdate(new AdminCheckCallback(this));
    }

    private void loadSettings()
    {
        // Account data can be null here, and then nothing is set; the change handlers below read
        // it without this check, so they need an account present.
        AccountData accountData = appContainer.getUserRepo().getAccountData();
        if (accountData != null)
        {
            displayNameData.b(accountData.name);
            String phone = accountData.phone;
            emailData.b(ContactValidator.formatPhone(phone));
            phoneData.b("+" + ContactValidator.getCountryCode(phone));
            countryData.b(accountData.email);
            wifiOnlyData.b(accountData.wifiOnly);
            autoDownloadData.b(accountData.notifyOnUpload);
            avatarFile.b(null);
            notifyEnabled.b(!accountData.verified);
        }
    }

    private void saveSettings(String nameString, String emailString, boolean notifyOnUpload, boolean wifiOnly, File avatarFile)
    {
        // Passes false to savingInProgress before the request; UpdateCallback passes true again if
        // the request fails.
        savingInProgress.b(false);

        UserSettingsRequest request = new UserSettingsRequest();
        request.notifyOnUpload = notifyOnUpload;
        request.wifiOnly = wifiOnly;

        // A non-null avatar file only adds message code 15; the request carries the name, the
        // email and the two flags.
        if (avatarFile != null)
        {
            messages.b(new Event(15));
        }
        request.name = nameString;
        request.email = emailString;
        // Captures the stored wifiOnly flag before the update so UpdateCallback can compare it
        // with the returned profile; this throws when no account data is stored.
        boolean isOldOwner = appContainer.getUserRepo().getAccountData().wifiOnly;
        appContainer.getDbRepo().updateSettings(request, new UpdateCallback(this, isOldOwner));
    }

    private boolean isValidEmail(String email)
    {
        // Throws on null; an empty string fails the length check before the pattern runs.
        return email.length() > 0 && EMAIL_PATTERN.matcher(email).matches();
    }

    public void start(ServiceLocator appContainer)
    {
        this.appContainer = appContainer;
        // When savingInProgress.a() returns true, the holders are not reloaded from account data;
        // a null result counts as false.
        if (savingInProgress.a() != null && savingInProgress.a())
            return;

        loadSettings();
    }

    public void setAvatar(File file)
    {
        avatarFile.b(file);
        savingInProgress.b(true);
    }

    public void onPhoneChanged(String s)
    {
        String oldPhone = appContainer.getUserRepo().getAccountData().email;
        // The comparison ignores case, so a change only in letter case does not count.
        if (!s.equalsIgnoreCase(oldPhone))
            savingInProgress.b(true);
    }

    public void updateEmail(String oldEmail, String newEmail, boolean notifyOnUpload, boolean wifiOnly)
    {
        // Only a valid new email reaches saveSettings, together with the current avatarFile.a()
        // value; an invalid one is logged and answered with code 19.
        if (isValidEmail(newEmail))
        {
            saveSettings(oldEmail, newEmail, notifyOnUpload, wifiOnly, avatarFile.a());
        } else
        {
            AppLogger.logError(TAG, "user entered invalid email: " + newEmail);
            messages.b(new Event(19));
        }
    }

    public void onAutoDownloadChanged(boolean downloadOn)
    {
        // Only a value that differs from the stored notifyOnUpload counts; switching back to the
        // stored value never passes false.
        if (downloadOn != appContainer.getUserRepo().getAccountData().notifyOnUpload)
            savingInProgress.b(true);
    }

    public void onDisplayNameChanged(String newValue)
    {
        String oldName = appContainer.getUserRepo().getAccountData().name;
        // Uses the same case-insensitive rule as onPhoneChanged; a null newValue throws.
        if (!newValue.equalsIgnoreCase(oldName))
            savingInProgress.b(true);
    }

    public void onWifiOnlyChanged(boolean on)
    {
        // Analytics is sent only when the value differs from the stored flag, so toggling back to
        // the stored value records nothing.
        if (on != appContainer.getUserRepo().getAccountData().wifiOnly)
        {
            savingInProgress.b(true);

            if (on)
            {
                Analytics2.track(new TrackedEvent.Builder()
                        .setEventName("Settings Interaction")
                        .setAction("enable wifi only").build());
            }
            else
            {
                Analytics2.track(new TrackedEvent.Builder()
                        .setEventName("Settings Interaction")
                        .setAction("disable wifi only").build());
            }
        }
    }

    public void showAvatarPicker()
    {
        messages.b(new Event(7));
    }

    public boolean isFeatureEnabled(String name)
    {
        return appContainer.getUserRepo().hasFeature(name);
    }

    public long getUserId()
    {
        // Throws when no account data is stored.
        return appContainer.getUserRepo().getAccountData().id;
    }

    public LiveData<File> getAvatarFile()
    {
        return avatarFile;
    }

    public LiveData<String> getPhoneData()
    {
        return phoneData;
    }

    public LiveData<String> getCountryData()
    {
        return countryData;
    }

    public LiveData<Event<Integer>> getMessages()
    {
        return messages;
    }

    public LiveData<String> getDisplayNameData()
    {
        return displayNameData;
    }

    public z<Boolean> getAutoDownloadData()
    {
        return autoDownloadData;
    }

    public LiveData<String> getEmailData()
    {
        return emailData;
    }

    public LiveData<Boolean> getSavingInProgress()
    {
        return savingInProgress;
    }

    public z<String> getErrorMessage()
    {
        return errorMessage;
    }

    public z<Boolean> getWifiOnlyData()
    {
        return wifiOnlyData;
    }

    public LiveData<Boolean> getNotifyEnabled()
    {
        return notifyEnabled;
    }

    public void save()
    {
        // With pending changes this only passes code 20; otherwise it does what refreshSettings
        // does, reloading and passing code 21.
        if (savingInProgress.a() != null && savingInProgress.a())
            messages.b(new Event<>(20));
        else
        {
            loadSettings();
            savingInProgress.b(false);
            messages.b(new Event<>(21));
        }
    }

    public void requestAccountDeletion()
    {
        deleteAccount();
    }

    public void openFaq()
    {
        Analytics2.track(new TrackedEvent.Builder()
                .setEventName("Settings Interaction")
                .setAction("view faq")
                .build());

        messages.b(new Event(6));
    }

    public void openTerms()
    {
        messages.b(new Event(8));
    }

    public void openLicenses()
    {
        messages.b(new Event(12));
    }

    public void logOut()
    {
        Analytics2.track(new TrackedEvent.Builder()
                .setEventName("Settings Interaction")
                .setAction("log out").build());

        // LogoutCallback handles the result and clears the stored user only on success.
        appContainer.getDbRepo().logout(new LogoutCallback(this));
    }

    public void openAbout()
    {
        messages.b(new Event(14));
    }

    public void rateApp()
    {
        messages.b(new Event(9));
    }

    public void sendFeedback()
    {
        Analytics2.track(new TrackedEvent.Builder()
                .setEventName("Settings Interaction")
                .setAction("provide feedback")
                .build());
        messages.b(new Event(3));
    }

    public void syncNotifications()
    {
        // Passes false before the request; SaveCallback passes true again only on error, so after
        // a success it stays false.
        notifyEnabled.b(false);
        appContainer.getDbRepo().saveNotifications(new SaveCallback(this));
    }

    public void refreshSettings()
    {
        // Unlike start, this reloads whatever savingInProgress holds, then passes false to it and
        // sends code 21.
        loadSettings();
        savingInProgress.b(false);
        messages.b(new Event(21));
    }
}
