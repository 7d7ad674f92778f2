package com.evlarix.veri;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.evlarix.veri.account.SharedAppSettings;
import com.evlarix.veri.account.SharedPrefsAccountStore;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.SegmentAnalyticsClient;
import com.evlarix.veri.api2.ApiServiceImpl;
import com.evlarix.veri.contacts.DeviceContactsProvider;
import com.evlarix.veri.misc.ProcessLifecycle;
import com.evlarix.veri.misc.TimeZoneListProvider;
import com.evlarix.veri.model.BannerConfig;
import com.evlarix.veri.model.BlockData;
import com.evlarix.veri.model.RegularPopupData;
import com.evlarix.veri.model.SessionState;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.repository.event.framework.EventRoomDatabase;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.concurrent.Executors;

import io.branch.referral.Branch;

/**
 * The app's process: builds the shared parts behind AppComponents and holds the screen metrics
 * and the sunset state the screens read. The server, storage and CDN addresses are settings: the
 * system properties veri.api.url, veri.storage.url and veri.cdn.url, else the api_url,
 * storage_url and cdn_url strings.
 */
public class VeriApplication extends Application implements TempDirProvider, Configuration.Provider {
    /**
     * Set at the start of onCreate, so getAppContext returns null before that point.
     */
    private static VeriApplication instance;

    /**
     * These static metrics stay 0 until onCreate fills them in.
     */
    public static int thumbnailSize;
    public static int statusBarHeight;
    public static int availableMemory;

    public BlockData pendingBlock;
    public SessionState sessionState = new SessionState();
    public LiveData<BannerConfig> bannerLive = new MutableLiveData<>();
    public LiveData<RegularPopupData> popupLive = new MutableLiveData<>();

    private AppComponents components;
    /**
     * Starts when the application object is constructed; resetSessionStartTime moves it to the
     * current time.
     */
    private long sessionStartTime = System.currentTimeMillis();

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // One third of the screen width in pixels, so a screen 1080 pixels wide gives 360.
        thumbnailSize = getResources().getDisplayMetrics().widthPixels / 3;
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension is not found, and the height then
        // falls back to 0.
        statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
        // maxMemory is in bytes, so dividing by 1024 gives KiB: a 256 MiB heap gives 262144.
        availableMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // The logger is initialised before it rotates, and before every later step, so those steps
        // can already write to the log file.
        FileLogger.init(this);
        FileLogger.rotateLog();
        PhotoUploadDatabase.getInstance(this).resetUploadingFlags(); // uploads cut off by the last process
        SharedAppSettings settings = new SharedAppSettings(this, "veri_account_file", "veri_user_prefs");
        settings.setAccountStore(new SharedPrefsAccountStore());
        // The account is restored before ApiServiceImpl receives these settings, so requests made
        // right after start-up can already carry the account's token.
        settings.restoreAccount();

        PlatformUtilsImpl platformUtils = new PlatformUtilsImpl(this);
        ApiServiceImpl api = new ApiServiceImpl(settings, platformUtils, this,
                System.getProperty("veri.api.url", getString(R.string.api_url)),
                System.getProperty("veri.cdn.url", getString(R.string.cdn_url)));
        CloudStorage storage = new CloudStorage(this,
                System.getProperty("veri.storage.url", getString(R.string.storage_url)));
        EventRoomDatabase database = Room.databaseBuilder(this, EventRoomDatabase.class, "events.db").build();
        // A single-thread executor runs the repository's tasks one at a time, in the order they
        // are submitted.
        EventsRepository.init(api, database, Executors.newSingleThreadExecutor());
        // The application itself serves as the TempDirProvider, and the Room database serves as
        // the event store.
        components = new AppComponents(api, settings, storage, new TimeZoneListProvider(this),
                platformUtils, this, database, new DeviceContactsProvider(this));

        Analytics.setClient(new SegmentAnalyticsClient(this));
        createNotificationChannels();
        WorkManager.getInstance(this); // the workers' WorkManager.getInstance() needs it started
        registerActivityLifecycleCallbacks(ProcessLifecycle.getInstance());
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        Branch.getAutoInstance(this);
        // initializeApp throws if the default app already exists, so it is called only when no
        // Firebase app has been set up yet.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
    }

    private void createNotificationChannels() {
        // NotificationChannel exists only from API 26 (O) on; older versions post notifications
        // without channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not change its importance, so these
        // calls are harmless on every start.
        manager.createNotificationChannel(new NotificationChannel("auto_share_channel",
                getString(R.string.auto_share_channel), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("upload_completed_channel",
                getString(R.string.upload_completed_channel), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("misc_channel",
                getString(R.string.misc_channel), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** WorkManager starts with this configuration (its start-up provider is removed in the manifest). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default configuration, with no custom factory or executor.
        return new Configuration.Builder().build();
    }

    public AppComponents getComponents() {
        return components;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public void resetSessionStartTime() {
        sessionStartTime = System.currentTimeMillis();
    }

    @Override
    public File getLogFile() {
        // The path is read on every call, so after a rotation it points to the current log.
        return new File(FileLogger.getLogPath());
    }

    @Override
    public File getPrevLogFile() {
        return new File(FileLogger.getPrevLogPath());
    }

    @Override
    public File getEventImageFile() {
        // The name is fixed, so every call returns the same cache file and each new event image
        // overwrites the previous one.
        return new File(getCacheDir(), "event_image.jpg");
    }
}
