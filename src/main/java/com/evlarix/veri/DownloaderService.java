/*
 * Downloads queued media items into the device gallery as a foreground service. onCreate loads the
 * pending items and counts from PhotoUploadDatabase, registers receivers for a cancel broadcast
 * and for connectivity changes, and shows an ongoing progress notification. Each start command
 * with work queues one pass over that list on a single-thread executor; the pass downloads armed
 * items, retries a failure once, and ends as finished, cancelled or paused until wifi returns. The
 * wifi receiver restarts the service to resume a pause, and onDestroy unregisters both receivers
 * and clears the stored downloads.
 */
package com.evlarix.veri;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.evlarix.veri.model.DownloadItem;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloaderService extends Service {
    final String logTag = getClass().getSimpleName();
    final int NOTIFICATION_ID = 1311;
    /**
     * Set by the cancel broadcast or by a disk-full failure and never reset, so once set, every
     * later pass of this instance stops at its first item check.
     */
    volatile boolean cancelled = false;
    /**
     * True while a pass has stopped for lack of wifi. The wifi receiver clears it before
     * restarting, and a cancel arriving while it is set tears the service down at once, because no
     * running pass would see the flag.
     */
    volatile boolean pausedForWifi = false;
    /**
     * Reset at the start of each pass and set only by the free-space check in downloadItem, which
     * lets the loop tell a full disk from any other failure.
     */
    volatile boolean diskFull = false;
    String eventName;

    AppComponents appComponent;
    PhotoUploadDatabase downloadStore;
    BroadcastReceiver cancelReceiver;
    BroadcastReceiver wifiReceiver;
    ExecutorService executor;

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    List<DownloadItem> pendingItems;
    /**
     * completedCount starts as total minus pending, so 10 stored downloads with 4 pending start
     * the bar at 6 of 10. It keeps growing across passes, and a pass reports completion only when
     * it reaches totalCount.
     */
    int completedCount, totalCount, failedCount;



    /**
     * Builds the first foreground notification: the event name or a default title, zero progress
     * out of items, and a Cancel action whose broadcast action matches the filter registered for
     * cancelReceiver.
     */
    private Notification buildProgressNotification(int items) {
        Intent cancelIntent = new Intent("key_cancel");
        PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(this, 999, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The builder is a field that every notification method mutates, so its actions are
        // cleared before Cancel is added, leaving exactly one action.
        notificationBuilder.mActions.clear();
        String title = this.eventName == null? "Downloading" : eventName;
        notificationBuilder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText("0 of "+ items + " downloaded")
                .setProgress(items, 0, false)
                .addAction(0, "Cancel", pendingCancelIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true);
        return notificationBuilder.build();
    }

    /**
     * Called both from the worker thread and from the cancel receiver, so the toast is posted to
     * the main looper rather than shown directly.
     */
    private void cancelDownload() {
        cancelNotification();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloaderService.this, "Download Canceled!", Toast.LENGTH_LONG).show();
            }
        });

        // Stopping leads to onDestroy, which unregisters the receivers, clears the stored
        // downloads and shuts the executor down.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Kept in a field and reused, so each later notification inherits the title, icon and
        // actions left by the previous one unless it overwrites them.
        notificationBuilder = new NotificationCompat.Builder(this, "misc_channel");

        // While a pass is running, a cancel only sets the flag, and the worker acts on it at its
        // next item check. While paused for wifi no pass is running, so the receiver cancels
        // directly.
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                VeriLog.logInfo(logTag, "download canceled! -onReceive");
                cancelled = true;
                if (pausedForWifi) {
                    cancelDownload();
                }
            }
        };
        registerReceiver(cancelReceiver, new IntentFilter("key_cancel"));

        // A connectivity change resumes a paused download by sending this service a new start
        // command, which runs another pass over the kept list. pausedForWifi is cleared first, so
        // a repeated broadcast does not start a second pass.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isWifiConnected(DownloaderService.this) && pausedForWifi) {
                    VeriLog.logInfo(logTag, "back on wifi, resuming if not paused by user...");
                    pausedForWifi = false;
                    Intent serviceIntent = new Intent(DownloaderService.this, DownloaderService.class);
                    startService(serviceIntent);
                }
            }
        };
        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        downloadStore = PhotoUploadDatabase.getInstance(this);
        appComponent = ((VeriApplication) getApplicationContext()).getComponents();

        // The list is loaded once per service instance. Later start commands reuse it and rely on
        // each item's flags to skip the items already handled.
        pendingItems = downloadStore.takePendingDownloads();
        VeriLog.logInfo(logTag, "retrieved: " + pendingItems.size() + " downloads from db");
        totalCount = downloadStore.countDownloads();
        completedCount = totalCount - pendingItems.size();

        // Done in onCreate so that the service goes to the foreground promptly after start(),
        // which uses startForegroundService on API 26 and above.
        startForeground(NOTIFICATION_ID, buildProgressNotification(totalCount));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "download service destroyed");

        unregisterReceiver(cancelReceiver);
        unregisterReceiver(wifiReceiver);
        // The stored download records are cleared on every destroy, whatever the passes achieved.
        downloadStore.clearDownloads();
        if (executor != null) {
            executor.shutdown();
        }
    }

    //called when the service is started
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        VeriLog.logInfo(logTag, "onStartCommand");
        // An empty list stops the service at once. START_STICKY asks the system to recreate the
        // service after it is killed, and then call this method with a null intent, which
        // processDownloads accepts.
        if (!pendingItems.isEmpty()) {
            processDownloads(intent);
        } else {
            VeriLog.logInfo(logTag, "no downloads found, stopping");
            stopSelf();
        }
        return START_STICKY;
    }

    private void processDownloads(final Intent intent) {
        // Each pass clears the disk-full flag left by an earlier pass and removes the current
        // notification; updateProgress posts it again when the first armed item starts.
        diskFull = false;
        cancelNotification();

        // A single thread, shared by every pass of this service instance, keeps downloads strictly
        // sequential, which completedCount and the shared flags rely on.
        if (executor == null) {
            executor =  Executors.newFixedThreadPool(1);
        }
        eventName = null;
        // The event name is reset for every start command and taken from the key_event_name extra
        // only when one is present.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("key_event_name")) {
            eventName = intent.getExtras().getString("key_event_name");
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {

                VeriLog.logInfo(logTag, "starting/resuming download. progress: " + completedCount + "/" + totalCount);
                // Wifi is checked before each item, so leaving wifi stops the pass without
                // touching the next item. Only items with isDownloading set are fetched; items
                // that succeeded or failed in an earlier pass have it cleared and are logged and
                // skipped.
                for(final DownloadItem item : pendingItems) {
                    if (!cancelled) {
                        if (!isOnWifi()) {
                            VeriLog.logInfo(logTag, "pausing... went off wifi while downloading, resetting any pending downloads");
                            pausedForWifi = true;
                            break;
                        }
                        if (item.isDownloading) {
                            updateProgress(completedCount, totalCount);
                            VeriLog.logInfo(logTag, "starting to download: " + item);
                            downloadItem(DownloaderService.this, item);

                            if(item.isFailed) {
                                if (diskFull) {
                                    VeriLog.logInfo(logTag, "download failed b/c disk full, canceling");
                                    // The item is re-armed before stopping, which keeps it
                                    // eligible if the list is walked again, although the cancelled
                                    // flag stops every later pass first.
                                    item.isDownloading = true;
                                    cancelled = true;
                                    break;
                                }
                                VeriLog.logInfo(logTag, "download failed, sleeping 5 seconds before retry");
                                // A fixed five-second pause before the single retry, blocking only
                                // the worker thread.
                                SystemClock.sleep(5000);

                                // A failure seen while off wifi becomes a pause rather than a
                                // failure: the item is re-armed and neither counted nor recorded,
                                // so the resumed pass tries it again.
                                if (!isOnWifi()) {
                                    VeriLog.logInfo(logTag, "download failed b/c not on wifi");
                                    pausedForWifi = true;
                                    item.isDownloading = true;
                                    break;
                                } else {
                                    //one more try.
                                    downloadItem(DownloaderService.this, item);

                                    if (item.isFailed) VeriLog.logInfo(logTag, "2nd failure, giving up on download: " + item);
                                }
                            }
                            // Reached after a success and also after the second attempt whatever
                            // its result. completedCount therefore counts items attempted; only a
                            // saved item is recorded, and failedCount counts the others.
                            if (item.isFailed) {
                                failedCount++;
                            } else {
                                downloadStore.addEventIdWithCompletion(item.localPath, item.eventId, true);
                            }
                            completedCount++;
                        } else {
                            VeriLog.logInfo(logTag, "skipping download object, info: " + item);
                        }
                    } else {
                        break;
                    }
                }
                // The pass counts as finished once every stored item has been attempted, even if
                // some failed. With 10 items and 2 failures, the toast reads "2 of 10 downloads
                // failed" and the notification shows 8 / 10.
                if (completedCount == totalCount) {
                    VeriLog.logInfo(logTag, "finished downloading, failed: " + failedCount);
                    showCompleteNotification(totalCount);
                    final String message = failedCount == 0 ? "Download Complete!" : failedCount + " of " + totalCount + " downloads failed";

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DownloaderService.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                    stopSelf();
                } else if (cancelled) {
                    VeriLog.logInfo(logTag, "canceled, removing notification");
                    cancelDownload();
                } else if (pausedForWifi) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DownloaderService.this, "Photos download will resume when you are on WIFI", Toast.LENGTH_LONG).show();
                        }
                    });
                    showPausedNotification(completedCount, totalCount);
                }
            }
        });
    }

    /**
     * Fails the item without a request when the download would leave less than 50,000,000 bytes
     * free. For example, a 30,000,000-byte item with 70,000,000 free gives 80,000,000 >
     * 70,000,000, so it is failed and diskFull is set.
     */
    private void downloadItem(final Context context, final DownloadItem item) {
        final String fileName = item.filename;
        long freeSpace = context.getExternalFilesDir(null).getFreeSpace();
        if (item.size + 50000000L > freeSpace) {
            VeriLog.logError(logTag, "download will reduce storage to less than 50MB, failing it...");
            diskFull = true;
            markFailed(item, "Not enough space available");
            return;
        }
        // The loop reads item.isFailed as soon as this call returns, so only a callback that has
        // already run by then affects the retry and the counting.
        appComponent.getStorage().download("veri-images", item.url, new CloudStorage.DownloadCallback() {
            @Override
            public void onSuccess(InputStream stream) {
                // Items of type "type_jpg" are saved as images and every other type as video; the
                // loop later records the returned path against the item's event id.
                if(item.type.equals("type_jpg")) {
                    item.localPath = AppUtils.saveImageToGallery(context, stream, item.timestamp, fileName);
                }else {
                    item.localPath = AppUtils.saveVideoToGallery(context,stream, item.timestamp, fileName);
                }
                item.isDownloaded = true;
                item.isDownloading = false;
                item.isFailed = false;
                item.failReason = "";

                // Only success is written back to the database here; a failure changes the
                // in-memory item only.
                PhotoUploadDatabase.getInstance(context).updateDownload(item);
            }

            @Override
            public void onError(String error) {
                VeriLog.logError(logTag, "error downloading asset: " + error);
                markFailed(item, error);
            }

            @Override
            public void onRetry() {
                VeriLog.logInfo(logTag, "credentials have been updated, re-downloading file");
                // Refreshed credentials repeat the whole attempt for the same item, including the
                // free-space check.
                downloadItem(DownloaderService.this, item);
            }
        });
    }

    /**
     * Clearing isDownloading as well as setting isFailed makes later passes skip the item unless
     * the loop re-arms it.
     */
    private void markFailed(DownloadItem item, String error) {
        item.isDownloaded = false;
        item.isDownloading = false;
        item.isFailed = true;
        item.failReason = error;
    }

    /**
     * Does nothing when the store reports no pending downloads. Otherwise the start is made as a
     * foreground start on API 26 and above, which the startForeground call in onCreate answers.
     */
    public static void start(Context context, PhotoUploadDatabase store, String eventName) {
        long pendingDownloads = store.countPendingDownloads();
        if (pendingDownloads > 0) {
            Intent startIntent = new Intent(context, DownloaderService.class);
            if (eventName != null) {
                startIntent.putExtra("key_event_name", eventName);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(startIntent);
            else
                context.startService(startIntent);
        }
    }

    /**
     * Rewrites the text and the bar on the shared builder, for example "6 of 10 downloaded" with
     * the bar at 6 of 10. It posts under the same id, so it replaces the current notification.
     */
    private void updateProgress(int progress, int total) {
        notificationBuilder.setContentText(progress + " of " + total + " downloaded")
                .setProgress(total, progress, false);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Turns the ongoing notification into a dismissable one that opens StartActivity when tapped.
     * The text counts successes, and the actions are cleared so the Cancel button does not stay.
     */
    private void showCompleteNotification(int total) {
        Intent intentInfo = new Intent(this, StartActivity.class);
        PendingIntent pendingInfoIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intentInfo, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentTitle("Downloading Complete!")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText((total - failedCount) + " / " + total + " downloaded")
                .setProgress(total, total, false)
                .setOngoing(false)
                .setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingInfoIntent);
        notificationBuilder.mActions.clear();

        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    /**
     * Only the text changes; the title, the bar and the Cancel action of the last progress
     * notification remain.
     */
    private void showPausedNotification(int progress, int total) {
        String title = "Download will resume when wifi is restored (" + progress + "/" + total + ")";
        notificationBuilder.setContentText(title);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * True only for an active, connected network of wifi type. Having no active network counts as
     * being off wifi, which pauses the pass.
     */
    private boolean isOnWifi() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    private void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
