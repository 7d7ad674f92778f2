/*
 * Runs a foreground service that, while an account exists, watches the image and video media
 * collections and, after a throttle and a 5 second delay, rescans pending photos and schedules an
 * upload job. The static startIfNeeded picks an event that has an active share session and starts
 * the service with that event as JSON, or stops it; both the start and stop paths then send a
 * local "refresh_sharing_state" broadcast. onCreate sets up settings, observers and the ongoing
 * notification, and onStartCommand reads the event and triggers a scan and upload. The static
 * instance points at the running service from a successful onCreate until onDestroy.
 */
package com.evlarix.veri.upload;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.evlarix.veri.ActivityTracker;
import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;

import java.util.Date;
import java.util.List;

public class AutoSharingService extends Service {

    /**
     * Set only at the end of an onCreate that found an account, so it stays null when onCreate
     * stops early for want of one.
     */
    public static AutoSharingService instance = null;
    PhotoScanner photoScanner;
    /**
     * Time of the last media change that was acted on; onChange compares each new change against
     * it.
     */
    long lastChangeTime;
    /**
     * A change is acted on only if more than this many ms passed since the last accepted one, so a
     * change exactly 3000 ms later is still dropped.
     */
    long minChangeIntervalMs = 3000;     // 3 seconds between updates min (ish)
    ApiService apiClient;
    ContentObserver mediaObserver;
    /**
     * Default name until onStartCommand receives an event; it is used as the notification title
     * and passed to every scheduleUpload call.
     */
    String eventName = "The Guest";
    /**
     * Created in startForegroundNotification and reused by the connectivity receiver, so the
     * receiver edits the same notification.
     */
    NotificationCompat.Builder notificationBuilder;
    Event currentEvent;
    private NotificationManager notificationManager;
    AppSettings settings;

    /**
     * Stopping runs on a new thread, and the broadcast is sent after stopService is called.
     */
    public static void stopSharing(Context context) {

        VeriLog.logInfo("AutoSS", "call to stop");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent stopIntent =  new Intent(context, AutoSharingService.class);
                context.stopService(stopIntent);

                // let anyone that cares know we stopped
                Intent updateIntent = new Intent("refresh_sharing_state");
                LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
            }
        }).start();
    }

    /**
     * Registered for CONNECTIVITY_ACTION in onCreate; it redraws the notification text for the
     * current WiFi state and does nothing while there is no account.
     */
    BroadcastReceiver connectivityReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("AutoSS", "connectivity change, updating sharing notification");

            if(settings.getAccount() != null) {
                boolean isWifiConnected = AppUtils.isWifiConnected(AutoSharingService.this);
                boolean isUseWifiOnly = settings.getAccount().wifiOnly;

                updateNotificationText(isWifiConnected, isUseWifiOnly);
                // Id 1308 is the same id passed to startForeground, so this replaces the ongoing
                // notification rather than adding a second one.
                notificationManager.notify(1308, notificationBuilder.build());
            }
        }
    };

    /**
     * Only a wifi-only account that is off WiFi gets the waiting text: wifiOnly true with WiFi
     * false gives "Sharing when back on WiFi!", and any other pair gives "You are currently
     * sharing!".
     */
    private void updateNotificationText(boolean isWifiConnected, boolean isUseWifiOnly) {
        String newText = "You are currently sharing!";
        if(isUseWifiOnly && !isWifiConnected) {
            newText = "Sharing when back on WiFi!";
        }
        notificationBuilder.setContentText(newText);
    }

    /**
     * Needs an account and storage read permission. The last event in query order that has an
     * active share session is shared. If there is none, sharing is stopped. A
     * null event list leads to neither.
     */
    public static void startIfNeeded(final Context appContext) {

        VeriLog.logInfo("AutoSS", "startIfNeeded...");

        // Check if we can start:
        if(((VeriApplication)appContext.getApplicationContext()).getComponents().getUserRepo().getAccount() == null || ActivityCompat
                .checkSelfPermission(appContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                // if no account or storage permission denied then do not start
                VeriLog.logInfo("AutoSS", "not starting, no account or storage permission not granted");
            // Returning here neither starts nor stops the service, so a running service keeps
            // running.
            return;
        } else {
            // If we can start, lets pick an event.. and start sharing for that
            EventsRepository.getInstance().queryEvents(new EventListCallback() {
                @Override
                public void onEventsLoaded(List<Event> events) {

                    // When the list is null, no start and no stop is issued.
                    if(events != null) {

                        Event oneEvent = null;
                        // Each match overwrites oneEvent and the loop does not break, so if events
                        // A then B both have active sessions, B is shared.
                        for (Event e : events) {
                            // One database lookup per event, made inside the query callback.
                            if(PhotoUploadDatabase.getInstance(appContext).getActiveShareSession(e.id) != null) {
                                oneEvent = e;
                            }
                        }

                        if(oneEvent != null) {
                            startSharing(appContext, oneEvent);
                        } else {
                            stopSharing(appContext);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the event to onStartCommand as Gson JSON under "key_event_json"; on Android O and
     * later the service must then reach the foreground, which onCreate does.
     */
    private static void startSharing(final Context context, final Event event) {

        VeriLog.logInfo("AutoSS", "call to start");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent startIntent =  new Intent(context, AutoSharingService.class);
                startIntent.putExtra("key_event_json", new Gson().toJson(event, Event.class));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startIntent);
                } else {
                    context.startService(startIntent);
                }

                // let anyone that cares know we started
                Intent updateIntent = new Intent("refresh_sharing_state");
                LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
            }
        }).start();
    }

    /**
     * Reads the account's wifiOnly, so it must run only after onCreate has confirmed an account.
     */
    void startForegroundNotification() {

        Log.i("AutoSS", "start foreground");

        // Tapping the notification opens StartActivity; FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with request code 1000.
        PendingIntent pi = PendingIntent.getActivity(this, 1000, new Intent(this, StartActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, "auto_share_channel");
        notificationBuilder
                .setContentTitle(eventName)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setOngoing(true);

        notificationBuilder.setContentIntent(pi);

        boolean isWifiConnected = AppUtils.isWifiConnected(this);
        boolean isUseWifiOnly = settings.getAccount().wifiOnly;

        updateNotificationText(isWifiConnected, isUseWifiOnly);

        Notification notification = null;

        try {
            notification = notificationBuilder.build();
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
        }

        // Id 1308 is shared with the connectivity receiver's notify call.
        startForeground(1308, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        VeriLog.logInfo("AutoSS", "onCreate");

        // Registered before the account check so that onDestroy, which also follows the
        // no-account stop, has a receiver to unregister.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        AppComponents components = ((VeriApplication)getApplication()).getComponents();

        settings = components.getUserRepo();
        if(settings.getAccount() == null) {

            // One restore attempt is made when no account is loaded; if it still finds none, the
            // service stops.
            settings.restoreAccount();

            if(settings.getAccount() == null) {
                VeriLog.logError("AutoSS", "Trying to start with null account");
                // A foreground start must reach the foreground before the service stops.
                startForeground(1308, new NotificationCompat.Builder(this, "auto_share_channel")
                        .setSmallIcon(R.drawable.push_notification_icon).build());
                // Returning here leaves photoScanner, mediaObserver and notificationManager null,
                // which onStartCommand and onDestroy check for.
                stopSelf();
                return;
            }
        }

        apiClient = components.getDataRepo();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        photoScanner = new PhotoScanner(this);
        lastChangeTime = System.currentTimeMillis();

        // The Handler is created on the thread running onCreate, so onChange and the delayed
        // rescan both run on that thread.
        mediaObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange);

                long currentTime = System.currentTimeMillis();
                // For example, with the last accepted change at 10000 ms, a change at 12000 gives
                // 2000 and is dropped; one at 13500 gives 3500, is accepted, and a rescan follows
                // near 18500.
                long deltaChange = currentTime - lastChangeTime;

                if (deltaChange > minChangeIntervalMs) {

                    lastChangeTime = currentTime;

                    // rescan a few seconds after the media change
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoScanner.rescanPending();
                            if(settings.getAccount() != null) {
                                AssetUploaderWorker.scheduleUpload(settings.getAccount().wifiOnly, eventName);
                            }
                        }
                    }, 5000);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // With notifyForDescendants true, changes to single item URIs under each collection also
        // reach the observer.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        instance = this;

        // Called last because it needs settings and the confirmed account.
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;

        VeriLog.logInfo("AutoSS", "onDestroy");

        // Null when onCreate stopped early, in which case there is no observer to unregister.
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }

        // Needs no check, because onCreate registers the receiver before any early return.
        unregisterReceiver(connectivityReceiver);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Kills the whole app (including all paused / re-openable activities in it).
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Activity refs can yield null, and those are skipped.
        List<ActivityTracker.ActivityRef> activities = ActivityTracker.getInstance().getActivities();

        for(ActivityTracker.ActivityRef activityRef : activities) {
            Activity activity = activityRef.getActivity();
            if(activity != null) {
                activity.finish();
            }
        }

        // Ends the whole process after the tracked activities are finished.
        System.exit(0);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        VeriLog.logInfo("AutoSS", "onStartCommand at time: " + new Date(System.currentTimeMillis()).toString());

        // The event is replaced only when the extra is present; otherwise the previous eventName
        // is kept.
        if(intent.getExtras() != null && intent.getExtras().containsKey("key_event_json")) {
            String eventJson = intent.getStringExtra("key_event_json");

            VeriLog.logInfo("AutoSS", "starting with event " + eventJson);

            currentEvent = new Gson().fromJson(eventJson, Event.class);
            eventName = currentEvent.name;
        }

        // Null only when onCreate stopped the service for want of an account.
        if (photoScanner == null) {
            return START_NOT_STICKY;
        }

        // Runs a scan at every start command, in addition to the scans the media observer
        // triggers.
        photoScanner.rescanPending();

        AssetUploaderWorker.scheduleUpload(settings.getAccount().wifiOnly, eventName);

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the event JSON is read again.
        return START_REDELIVER_INTENT;
    }

}
