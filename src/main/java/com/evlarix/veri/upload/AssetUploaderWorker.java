/*
 * Background WorkManager job that uploads pending photos and videos tracked in PhotoUploadDatabase
 * to cloud storage, then reports finished events to the server. doWork loads the account, the
 * already-reported event ids and the input data written by scheduleUpload or scheduleManualUpload,
 * then calls queueUploads. That method walks the pending records, builds a storage key that
 * encodes each asset's metadata, and starts asynchronous uploads; videos are transcoded first and
 * hand their full-resolution copy to FullResVideoUploadWorker. Upload callbacks record results
 * and, on error or retry, replace the unique "AssetUploaderWorker" work with a delayed run. Manual
 * runs count processed items and post UploadBarState values to a static LiveData that the UI
 * reads.
 */
package com.evlarix.veri.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.transcode.TranscodeErrorListener;
import com.evlarix.veri.transcode.TranscodeResultListener;
import com.evlarix.veri.transcode.VideoTranscoder;
import com.evlarix.veri.misc.BitmapUtils;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.misc.ProcessLifecycle;
import com.evlarix.veri.misc.UploadBarState;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.UploadItem;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AssetUploaderWorker extends Worker {
    /**
     * Set in doWork. The upload callbacks, scheduleFutureUpload and the event reporting all use
     * it, so they depend on doWork having run first.
     */
    AppComponents component;
    /**
     * Replaced in doWork by the "key_event_title" input, which is null when absent. It is carried
     * into rescheduled runs and shown in notifications.
     */
    String eventTitle = "The Guest";
    /**
     * In manual mode, every processed record increments manualUploadCompleted toward
     * manualUploadTotal. publishProgress clears this flag once the two match.
     */
    boolean manualUpload = false;
    int manualUploadCompleted = 0;
    int manualUploadTotal = 0;

    /**
     * Static, so it is shared by every worker instance and by the UI through getProgressData. It
     * is written with postValue because the worker does not run on the main thread.
     */
    private static MutableLiveData<UploadBarState> progressData = new MutableLiveData<>();

    /**
     * Events already reported as uploaded. Loaded from the user repository in doWork, then
     * extended and saved back after each successful report.
     */
    List<Long> uploadedEventIds;

    /**
     * Stays -1 when no account can be loaded or restored. Every storage key embeds this value.
     */
    long userId = -1;

    private PhotoUploadDatabase mediaStore;

    /**
     * Read from "key_event_id", which defaults to -1 for automatic runs. It is attached to every
     * UploadBarState this worker posts.
     */
    private long eventId;
    private String displayString;

    //Retry delays
    long failureRetryDelay = TimeUnit.HOURS.toMillis(6);
    /**
     * failureRetryDelay (six hours) is used after onError, and this one-minute delay after
     * onRetry.
     */
    long shortRetryDelay = TimeUnit.MINUTES.toMillis(1);

    public AssetUploaderWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Builds a flat key that carries the asset's metadata. Gson turns the id list [12, 34] into
     * "[12,34]", which becomes "12-34" here. A photo might yield
     * "v4/image/42/<mode>/<uuid>_12-34_<dateTaken>_4000_3000_37x5_-122x25_.jpg". A video adds its
     * duration in whole seconds and "_0" before "_.mp4".
     */
    private String buildS3Key(String path, int type, long dateTaken, UploadMode uploadMode, String uuid, int width, int height, String latitude, String longitude, List<Long> eventIds) {
        Gson gson = new Gson();
        String eventIdStr = gson.toJson(eventIds).replaceAll(",", "-").replace("[", "").replace("]", "");

        // Asset type 1 is a photo; anything else is treated as a video
        if (type == 1) {
            return "v4/image/" + this.userId + "/" +
                    uploadMode.getValue() + "/" +
                    uuid + "_" + eventIdStr + "_" +
                    dateTaken + "_" +
                    width + "_" + height +
                    "_" + latitude + "_" + longitude +
                    "_.jpg";
        }
        // The duration is read from the file at path, which callers pass as the original media
        // URL.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File file = new File(path);
        int durationInSeconds;
        try {
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
            String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            VeriLog.logInfo("AssetUploaderWorker", "vid dur: " + videoDuration);
            // Milliseconds are truncated to seconds, so 12345 becomes 12. A missing value makes
            // parseLong throw NumberFormatException, a subclass of IllegalArgumentException, so it
            // also lands in the catch and gives 0.
            durationInSeconds = (int) (Long.parseLong(videoDuration) / 1000L);
        } catch (IllegalArgumentException e) {
            VeriLog.logError("AssetUploaderWorker", "error getting video duration: " + e);
            durationInSeconds = 0;
        } finally {
            try {
                // Runs in finally so the retriever is released on both the success and failure
                // paths.
                retriever.release();
            } catch (Exception e) {
                VeriLog.logError("AssetUploaderWorker", "error releasing retriever: " + e);
            }
        }
        return "v4/video/" + this.userId + "/" +
                uploadMode.getValue() + "/" +
                uuid + "_" + eventIdStr + "_" +
                dateTaken + "_" +
                width + "_" + height +
                "_" + latitude + "_" + longitude +
                "_" + durationInSeconds +
                "_0" +
                "_.mp4";
    }

    /**
     * Re-enqueues this worker under the unique name with REPLACE, so any pending run with that
     * name is cancelled. When several callbacks in one run call this, only the last call's delay
     * survives. The Wi-Fi preference is reread from the current account, and only the event title
     * is passed on, so the follow-up run is always automatic rather than manual.
     */
    private void scheduleFutureUpload(long delayInMillis) {
        VeriLog.logInfo("AssetUploaderWorker", "scheduling future upload run");
        AccountData account = component.getUserRepo().getAccount();
        boolean wifiOnly = account != null && account.wifiOnly;
        if (wifiOnly) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build();
            OneTimeWorkRequest uploaderWorkRequest = new OneTimeWorkRequest.Builder(AssetUploaderWorker.class)
                    .setConstraints(constraints)
                    .setInputData(new Data.Builder().putString("key_event_title", eventTitle).build())
                    .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
                    .build();

            WorkManager.getInstance().beginUniqueWork("AssetUploaderWorker", ExistingWorkPolicy.REPLACE, uploaderWorkRequest).enqueue();
        } else {
            OneTimeWorkRequest uploaderWorkRequest = new OneTimeWorkRequest.Builder(AssetUploaderWorker.class)
                    .setConstraints(Constraints.NONE)
                    .setInputData(new Data.Builder().putString("key_event_title", eventTitle).build())
                    .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
                    .build();

            WorkManager.getInstance().beginUniqueWork("AssetUploaderWorker", ExistingWorkPolicy.REPLACE, uploaderWorkRequest).enqueue();
        }
    }

    private void queueUploads(final Context context) {
        // Records still awaiting upload; each one is either skipped with a recorded reason or has
        // an upload started.
        List<UploadRecord> toUpload = mediaStore.getPhotosToUpload(true);

        UploadMode  uploadMode = this.manualUpload ? UploadMode.MANUAL : UploadMode.AUTO;
        if (!toUpload.isEmpty()) {
            VeriLog.logInfo("AssetUploaderWorker", "queueing up " + toUpload.size() + " media for upload");
            for (UploadRecord media : toUpload) {
                File file = new File(media.url);
                // A vanished file is deleted from the database instead of retried, but it still
                // counts as processed for manual progress.
                if (!file.exists()) {
                    VeriLog.logError("AssetUploaderWorker", "file does not exist for " + media.url);
                    mediaStore.deletePhoto(media.url);
                    if (manualUpload) {
                        manualUploadCompleted++;
                        publishProgress();
                    }
                    continue;
                }

                String latitude = "";
                String longitude = "";
                if (AppUtils.isValidCoordinate(media.latitude, media.longitude)) {
                    // Dots are replaced with 'x' so coordinates do not add dots to the key. For
                    // example, 37.5 becomes "37x5" and -122.25 becomes "-122x25".
                    latitude = Float.valueOf(media.latitude).toString().replace(".", "x");
                    longitude = Float.valueOf(media.longitude).toString().replace(".", "x");
                }
                // Float 0.0 formats as "0.0", which becomes "0x0". A 0,0 pair is treated as having
                // no location, so both values are left empty.
                if (latitude.equals("0x0") && longitude.equals("0x0")) {
                    latitude = "";
                    longitude = "";
                }

                //Get the event ids associated with the URL that haven't been marked as completed yet
                final List<Long> eventIds = mediaStore.getPendingEventIds(media.url);

                // Without any event id the asset has nowhere to be shared. It is marked ignored
                // and errored, with uploading and uploaded both false, so it is not sent.
                if (eventIds.isEmpty()) {
                    VeriLog.logError("AssetUploaderWorker", "found asset with no event ids, skipping!!: " + media.url);
                    media.isIgnored = true;
                    media.ignoreReason = "No event ids associated with asset!";
                    media.isError = true;
                    media.errorReason = media.ignoreReason;
                    media.isUploading = false;
                    media.isUploaded = false;
                    mediaStore.updatePhoto(media);
                    if (manualUpload) {
                        manualUploadCompleted++;
                        publishProgress();
                    }
                    continue;
                }

                if (media.uuid == null) {
                    VeriLog.logError("AssetUploaderWorker", "missing uuid!: " + media);
                    // The new uuid is saved by the updatePhoto call that follows, either the
                    // ignore path or the key write.
                    media.uuid = UUID.randomUUID().toString();
                }

                if (media.assetType == 1) {
                    Point dim = BitmapUtils.getImageDimensions(file);

                    // A dimension of -1 from BitmapUtils means the image size could not be read.
                    // The photo is ignored instead of being uploaded with a broken key.
                    if (dim.x == -1 || dim.y == -1) {
                        VeriLog.logError("AssetUploaderWorker", "found photo with -1 w or h, setting to ignored: " + media.url);
                        media.isIgnored = true;
                        media.ignoreReason = "Invalid w/h: " + dim.x + "," + dim.y;
                        media.isError = true;
                        media.errorReason = media.ignoreReason;
                        media.isUploading = false;
                        media.isUploaded = false;
                        mediaStore.updatePhoto(media);
                        if (manualUpload) {
                            manualUploadCompleted++;
                            publishProgress();
                        }
                        continue;
                    }

                    // The key and upload time are saved before the upload starts, so the record
                    // already holds its key while the transfer runs.
                    media.s3Key = buildS3Key(media.url, media.assetType, media.dateTaken, uploadMode, media.uuid, dim.x, dim.y, latitude, longitude, eventIds);
                    media.uploadTime = System.currentTimeMillis();
                    mediaStore.updatePhoto(media);
                    component.getStorage().upload(media.s3Key, file, 0, new CloudStorage.UploadCallback() {
                        @Override
                        public void onSuccess() {
                            // The record is marked uploaded only from this callback. onError
                            // records the failure code and waits six hours; onRetry waits one
                            // minute.
                            onUploadCompleted(mediaStore, media.assetType, media.url, media.s3Key, eventIds, eventTitle);
                        }

                        @Override
                        public void onError(String code) {
                            mediaStore.markPhotoUploadResult(media.url, false, code);
                            VeriLog.logInfo("AssetUploaderWorker", "scheduling future upload for general exception");
                            scheduleFutureUpload(failureRetryDelay);
                        }

                        @Override
                        public void onRetry() {
                            scheduleFutureUpload(shortRetryDelay);
                        }
                    });
                    // For photos, progress counts when an upload is started, not when it finishes.
                    // The callbacks never touch the counter.
                    if (manualUpload) {
                        manualUploadCompleted++;
                        publishProgress();
                    }

                } else {
                    // latitude and longitude are reassigned above, so they are not effectively
                    // final. Final copies are needed for capture by the anonymous listener.
                    final String lat = latitude;
                    final String lon = longitude;
                    // Transcoding is asynchronous, so the loop moves to the next record before
                    // this video's key or upload exists.
                    VideoTranscoder.transcode(context, Uri.fromFile(new File(media.url)), new TranscodeResultListener() {
                        @Override
                        public void onSuccess(File file, Point dim, ParcelFileDescriptor dummyFile) {
                            VeriLog.logInfo("AssetUploaderWorker", "Transcoded file to: " + file.getPath());
                            // Width and height come from the transcoded output, while the duration
                            // inside buildS3Key is read from the original file.
                            media.s3Key = buildS3Key(media.url, media.assetType, media.dateTaken, uploadMode, media.uuid, dim.x, dim.y, lat, lon, eventIds);
                            media.uploadTime = System.currentTimeMillis();
                            mediaStore.updatePhoto(media);
                            VeriLog.logInfo("FileUploader", "Trying to upload video: " + file.getAbsolutePath() + " to key: " + media.s3Key);

                            component.getStorage().upload(media.s3Key, file, 2, new CloudStorage.UploadCallback() {
                                @Override
                                public void onSuccess() {
                                    // After the low-resolution copy succeeds, the original file is
                                    // saved as an UploadItem and FullResVideoUploadWorker is
                                    // enqueued to send the full-resolution version.
                                    onUploadCompleted(mediaStore, media.assetType, media.url, media.s3Key, eventIds, eventTitle);
                                    VeriLog.logInfo("AssetUploaderWorker", "----- Low res video uploaded, uploading Hi res video for:" + media.url);
                                    final UploadItem uploadItem = new UploadItem(media.url, media.dateTaken, media.uuid);
                                    mediaStore.saveVideo(uploadItem);
                                    FullResVideoUploadWorker.enqueue();
                                }

                                @Override
                                public void onError(String code) {
                                    mediaStore.markPhotoUploadResult(media.url, false, code);
                                    VeriLog.logInfo("AssetUploaderWorker", "scheduling future upload for general exception");
                                    scheduleFutureUpload(failureRetryDelay);
                                }

                                @Override
                                public void onRetry() {
                                    scheduleFutureUpload(shortRetryDelay);
                                }
                            });
                            // Video progress counts once the transcode succeeds and its upload has
                            // started.
                            if (manualUpload) {
                                manualUploadCompleted++;
                                publishProgress();
                            }
                        }
                    }, new TranscodeErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            VeriLog.logInfo("AssetUploaderWorker", " BlockTranscodeFailure: " +  e.getLocalizedMessage());

                            // A transcode failure sets only the error fields and schedules no new
                            // run. The record keeps its other flags as they were.
                            media.isError = true;
                            media.errorReason = "Transcoding failure: " + e.getLocalizedMessage();
                            mediaStore.updatePhoto(media);
                            if (manualUpload) {
                                manualUploadCompleted++;
                                publishProgress();
                            }
                        }
                    });
                }
            }
            VeriLog.logInfo("AssetUploaderWorker", "finished queuing photos for upload");
        }

        // Events are reported only when nothing is pending. An event qualifies if it has ended,
        // has accepted 1 and is not yet in uploadedEventIds. On success the list is persisted so
        // each event is reported once; on error it is reported again on a later run.
        if (mediaStore.countPendingPhotos() == 0) {
            // This check runs right after the uploads are started, not after they finish, so it
            // sees the database as it is at that moment.
            VeriLog.logInfo("AssetUploaderWorker", "checking for completed events uploaded");

            EventsRepository.getInstance().queryEvents(new EventListCallback() {
                @Override
                public void onEventsLoaded(List<Event> events) {
                    for (Event event : events) {
                        if (!uploadedEventIds.contains(event.id) && AppUtils.hasEnded(event) && event.accepted == 1) {
                            final long eventId = event.id;
                            // The id is copied into a final local so the callback can record
                            // exactly which event was reported.
                            component.getDataRepo().reportEventUploaded(eventId, new Callback<Void>() {
                                @Override
                                public void onError(String code) {
                                }

                                @Override
                                public void onSuccess(Void data, Object... args) {
                                    VeriLog.logInfo("AssetUploaderWorker", "successfully informed server of upload completed for event: " + eventId);
                                    uploadedEventIds.add(eventId);
                                    component.getUserRepo().setCompletedEvents(uploadedEventIds);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the media uploaded, then marks each of its event ids completed. A notification is
     * shown only while the app process is in the foreground.
     */
    private void onUploadCompleted(PhotoUploadDatabase mediaStore, int assetType, String media, String s3Key, List<Long> eventIds, String eventTitle) {
        String assetTypeStr = "image";
        if (assetType != 1) {
            assetTypeStr = "video";
        }
        VeriLog.logInfo("AssetUploaderWorker", assetTypeStr + " binary upload completed on " + new Date(System.currentTimeMillis()).toString()
                + " for media: " + media +
                " (s3key: " + s3Key + ")");
        mediaStore.markPhotoUploadResult(media, true, "");

        Iterator<Long> it = eventIds.iterator();
        while (it.hasNext()) {
            long eventId = it.next();
            mediaStore.markEventCompleted(media, eventId);
        }

        if (ProcessLifecycle.getInstance(getApplicationContext()).isForeground()) {
            notifyUploadCompleted(getApplicationContext(), assetType, eventTitle);
        }
    }

    /**
     * Starts an immediate automatic run under the unique name with REPLACE, which cancels any
     * pending run, including a delayed retry. The Wi-Fi-only branch requires an unmetered network;
     * the other branch has no constraints.
     */
    public static void scheduleUpload(boolean wifiOnly, String eventTitle) {
        VeriLog.logInfo("AssetUploaderWorker", "scheduling asset uploader worker");
        if (wifiOnly) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build();

            Data inputData = new Data.Builder()
                    .putString("key_event_title", eventTitle)
                    .build();
            OneTimeWorkRequest assetUploaderWorkRequest = new OneTimeWorkRequest.Builder(AssetUploaderWorker.class)
                    .setConstraints(!wifiOnly ? Constraints.NONE : constraints)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance().beginUniqueWork("AssetUploaderWorker", ExistingWorkPolicy.REPLACE, assetUploaderWorkRequest).enqueue();
        } else {
            Data inputData = new Data.Builder()
                    .putString("key_event_title", eventTitle)
                    .build();
            OneTimeWorkRequest uploaderWorkRequest = new OneTimeWorkRequest.Builder(AssetUploaderWorker.class)
                    .setConstraints(Constraints.NONE)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance().beginUniqueWork("AssetUploaderWorker", ExistingWorkPolicy.REPLACE, uploaderWorkRequest).enqueue();
        }
    }

    /**
     * Manual run: also passes the event id, the asset count and the display string that doWork() reads
     * back to drive the progress bar.
     */
    public static void scheduleManualUpload(boolean wifiOnly, String eventTitle, final long eventId, final int assetCount, final String displayString) {
        // The extra keys switch doWork into manual mode. Because of REPLACE, this run also
        // supersedes any pending automatic run or retry.
        VeriLog.logInfo("AssetUploaderWorker", "scheduling asset uploader worker");
        if (wifiOnly) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build();

            Data inputData = new Data.Builder()
                    .putString("key_event_title", eventTitle)
                    .putLong("key_event_id", eventId)
                    .putInt("key_manual_upload_count", assetCount)
                    .putBoolean("key_manual_upload", true)
                    .putString("key_display_string", displayString)
                    .build();
            OneTimeWorkRequest assetUploaderWorkerRequest = new OneTimeWorkRequest.Builder(AssetUploaderWorker.class)
                    .setConstraints(!wifiOnly ? Constraints.NONE : constraints)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance().beginUniqueWork("AssetUploaderWorker", ExistingWorkPolicy.REPLACE, assetUploaderWorkerRequest).enqueue();

        } else {
            Data inputData = new Data.Builder()
                    .putString("key_event_title", eventTitle)
                    .putLong("key_event_id", eventId)
                    .putInt("key_manual_upload_count", assetCount)
                    .putBoolean("key_manual_upload", true)
                    .putString("key_display_string", displayString)
                    .build();
            OneTimeWorkRequest uploaderWorkRequest = new OneTimeWorkRequest.Builder(AssetUploaderWorker.class)
                    .setConstraints(Constraints.NONE)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance().beginUniqueWork("AssetUploaderWorker", ExistingWorkPolicy.REPLACE, uploaderWorkRequest).enqueue();
        }
    }

    /**
     * The UI observes this to show and hide the manual upload bar.
     */
    public static MutableLiveData<UploadBarState> getProgressData() {
        return progressData;
    }

    /**
     * Worked example with a total of 3: doWork posts "1 of 3". After one item, "2 of 3". After
     * two, the display count 3 equals the total, so "2 of 3" is posted again. After three, it
     * posts "3<displayString> uploaded!", waits four seconds on the calling thread, then posts a
     * hidden state. displayString is appended with no added space.
     */
    private void publishProgress() {
        VeriLog.logInfo("AssetUploaderWorker", "man upload count: " + manualUploadCompleted);
        if (manualUploadCompleted == manualUploadTotal) {
            VeriLog.logInfo("AssetUploaderWorker", "completed count = total, setting man upload to false");
            // Clearing the flag stops later progress posts in this run once the total is reached.
            manualUpload = false;
            String message = manualUploadTotal + displayString +  " uploaded!";
            UploadBarState state = new UploadBarState(true, UploadBarState.STATE_SUCCESS, message, eventId);
            progressData.postValue(state);
            try {
                Thread.sleep(4_000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            state = new UploadBarState(false, UploadBarState.STATE_SUCCESS, "", eventId);
            progressData.postValue(state);
            return;
        }
        int displayCount = manualUploadCompleted + 1;
        //Don't show the final count until every upload has completed
        if (displayCount == manualUploadTotal) {
            int progressCount = manualUploadTotal - 1;
            String message = "Uploading " + progressCount + " of " + manualUploadTotal + displayString + "...";
            UploadBarState state = new UploadBarState(true, UploadBarState.STATE_IN_PROGRESS, message, eventId);
            progressData.postValue(state);
        } else {
            String message = "Uploading " + displayCount + " of " + manualUploadTotal + displayString + "...";
            UploadBarState state = new UploadBarState(true, UploadBarState.STATE_IN_PROGRESS, message, eventId);
            progressData.postValue(state);
        }
    }

    public void notifyUploadCompleted(Context context, int assetType, final String eventTitle) {
        // Returns without a notification when the account is missing or notifyOnUpload is off,
        // though the delayed broadcast below is still sent.
        AppSettings userRepo = ((VeriApplication) context.getApplicationContext()).getComponents().getUserRepo();
        String msg = "";
        String title = "";
        AccountData account = userRepo.getAccount();
        boolean notifyOnUpload = account != null && account.notifyOnUpload;
        if (notifyOnUpload) {
            VeriLog.logInfo("AssetUploaderWorker", "broadcastImageUploaded - Sending notification because notify_on_upload is turned on");
            Intent resultIntent = new Intent(context, StartActivity.class);
            resultIntent.putExtra(StartActivity.forceResetKey, true);

            PendingIntent intent = PendingIntent.getActivity(context,
                    -1389980466, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // The same id 1309 is cancelled and then notified, so each upload replaces the
            // previous notification instead of stacking.
            mNotificationManager.cancel(1309);

            // Type 1 gets the image text and type 2 a video text chosen by the current Wi-Fi
            // state. Any other type leaves the message empty.
            if (assetType == 1) {
                msg = context.getString(R.string.image_uploaded_notification) + " " + eventTitle;
            } else if (assetType == 2) {
                ConnectivityManager connected = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connected
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.isConnected()) {
                    msg = "Your video is uploading to " + eventTitle + " and will finish soon!";
                } else {
                    msg = "You video was shared to " + eventTitle + " and will finish uploading when you connect to wifi!";
                }
            }

            title = "Shared with " + eventTitle + "!";

            // The stored upload counter is bumped on each notification. The number is shown on the
            // notification only once it exceeds 1.
            int numOfUploads = userRepo.incrementCounter(context, "notification_uploads_count");

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "upload_completed_channel");
            builder.setContentTitle(title)
                    .setTicker(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.push_notification_icon)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setContentIntent(intent);

            if (numOfUploads > 1) {
                builder.setNumber(numOfUploads);
            }
            mNotificationManager.notify(1309, builder.build());
        } else {
            VeriLog.logInfo("AssetUploaderWorker", "broadcastImageUploaded - not sending notification because notify_on_upload is turned off");
        }
        // Posted to the main looper with a three-second delay, and sent whether or not a
        // notification was shown.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent actionIntent = new Intent("push_received");
                context.sendBroadcast(actionIntent);
            }
        }, 3_000);
    }

    @Override
    public ListenableWorker.Result doWork() {
        VeriLog.logInfo("AssetUploaderWorker", "startingWork");
        mediaStore = PhotoUploadDatabase.getInstance(getApplicationContext());

        component = ((VeriApplication) getApplicationContext()).getComponents();
        AccountData userData = component.getUserRepo().getAccount();
        if (userData == null) {
            // When the account is not in memory, it is restored once before userId is read. If it
            // is still null, userId stays -1.
            component.getUserRepo().restoreAccount();
            userData = component.getUserRepo().getAccount();
        }

        if (userData != null) {
            userId = userData.id;
        }

        uploadedEventIds = component.getUserRepo().getCompletedEvents();

        manualUpload = getInputData().getBoolean("key_manual_upload", false);
        eventTitle = getInputData().getString("key_event_title");

        // Defaults to -1 for automatic runs, which publishProgress never reaches because
        // manualUpload is false.
        manualUploadTotal = getInputData().getInt("key_manual_upload_count", -1);
        manualUploadCompleted = 0;

        eventId = getInputData().getLong("key_event_id", -1L);

        displayString = getInputData().getString("key_display_string");

        // Shows "Uploading 1 of N" before any work starts, since publishProgress only posts after
        // an item has been processed.
        if (manualUpload) {
            String message = "Uploading 1 of " + manualUploadTotal + displayString + "...";
            UploadBarState state = new UploadBarState(true, UploadBarState.STATE_IN_PROGRESS, message, eventId);
            progressData.postValue(state);
        }
        queueUploads(getApplicationContext());

        return ListenableWorker.Result.success();
    }
}
