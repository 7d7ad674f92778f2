/*
 * Finds images and videos in the device media store whose date taken falls inside a time window,
 * decides which may be uploaded, and records them against upload events in UploadDatabase.
 * queryPhotos and queryVideos supply the cursors. filterPhoto, isAllowedFolder and
 * getVideoDuration mark items ignored by folder and length, and recordPhoto adds EXIF location and
 * a UUID before saving. scanEventAndMark drives the scan for one event, getPhotosCount counts
 * candidates without saving, and getPhotos, getVideos and getMedia return plain lists. Every
 * method that reads the store goes through the same two queries, so their exclusive time bounds
 * apply everywhere.
 */
package com.evlarix.veri.upload;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.Utils;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.model.Stats;
import com.evlarix.veri.photosfeed.Dimensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MediaScanner {
    final String tag = "tango";
    Context context;
    UploadDatabase db;
    /**
     * Any path with a folder segment matching this name, ignoring case, is rejected by
     * isAllowedFolder so that the app's own files are not picked up again.
     */
    final String appFolder = Utils.getAppName();
    /**
     * Holds the flag that decides whether the screenshot notice is still due; isAllowedFolder
     * reads it and clears it.
     */
    AccountApi screenshotState;
    /**
     * Both notification fields stay null until showScreenshotNotification first runs.
     */
    private NotificationManager notificationManager;
    NotificationCompat.Builder builder;

    public MediaScanner(Context context) {
        this.context = context;
        // The cast requires the application context to be a VeriApplication; any other application
        // class throws ClassCastException here.
        VeriApplication app = (VeriApplication) context.getApplicationContext();
        screenshotState = app.getServiceLocator().getAccountApi();
        db = UploadDatabase.getInstance(context);
    }

    /**
     * Returns the duration in milliseconds, or 0 when the file can't be opened or has no duration,
     * so callers treat unreadable videos as zero length.
     */
    private long getVideoDuration(String filePath) {
        long timeInMillisec = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File file = new File(filePath);
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            String time = retriever.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration gives null, and parseLong(null) throws NumberFormatException, a
            // subclass of IllegalArgumentException, so the first catch logs it and 0 is returned.
            timeInMillisec = Long.parseLong(time);
        } catch (IllegalArgumentException e) {
            AppLogger.logError(tag, "error getting video duration: " + e);

        } catch (RuntimeException e) {
            AppLogger.logError(tag, "runtime exception retrieving data source: " + e);
        } finally {
            // Release runs in finally so the retriever is freed on every path, and its own failure
            // is only logged so it can't mask the result.
            try {
                retriever.release();
            } catch (Exception e) {
                AppLogger.logError(tag, "error releasing retriever: " + e);
            }
        }
        return timeInMillisec;
    }

    /**
     * Returns a cursor sorted by date taken, ascending, or null from the resolver. Exceptions from
     * the query are not caught here, unlike queryVideos, and the caller must close the cursor.
     */
    private Cursor queryPhotos(long fromTime, long toTime) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

        String[] whereVal = {Long.toString(fromTime), Long.toString(toTime)};
        // Both bounds are exclusive: for a range of 1000 to 2000, items taken at exactly 1000 or
        // 2000 are left out.
        String where = MediaStore.Images.Media.DATE_TAKEN + " >? AND "
                + MediaStore.Images.Media.DATE_TAKEN + " <?";

        Cursor cursor = context.getContentResolver().query(uri, columns, where, whereVal,
                MediaStore.Images.Media.DATE_TAKEN);

        return cursor;
    }

    /**
     * Filtering runs first, so ignored items are still saved with their reason and location; only
     * items that pass are linked to the event.
     */
    private String recordPhoto(PhotoUpload photo, boolean addNewPhotos, long eventId) {
        filterPhoto(photo, addNewPhotos);

        try {
            // EXIF is read from the file path for videos as well; on IOException latitude and
            // longitude keep whatever values the PhotoUpload already had.
            ExifInterface exif = new ExifInterface(photo.url);
            float[] latlon = new float[2];
            if (exif.getLatLong(latlon)) {
                photo.latitude = latlon[0];
                photo.longitude = latlon[1];
                Log.i(tag ,"found lat/lon from exif: " + photo.latitude + ", " + photo.longitude);
            } else {
                //there should really be a normalized definition for this somewhere
                AppLogger.logInfo(tag, "couldn't find exif, setting default lat/lon");
                // -181 lies outside the valid range of both latitude and longitude, so it can't be
                // mistaken for a real position.
                photo.latitude = -181;
                photo.longitude = -181;
            }
        } catch (IOException exception) {
            AppLogger.logError(tag, "couldn't find exif for url: " + photo.url);
        }
        // A fresh UUID is made on every call, so recording the same file twice gives two different
        // ids.
        photo.uuid = UUID.randomUUID().toString();
        db.savePhoto(photo);
        if (!photo.ignored) {
            db.addUploadEvent(photo.url, eventId);
        }
        return photo.uuid;
    }

    /**
     * Checks run in order and only ever set ignored, never clear it, so one failed check is
     * enough; a later failing check overwrites the earlier ignoreReason. A null URL returns at
     * once with no reason set.
     */
    private void filterPhoto(PhotoUpload photoUpload, boolean addNewPhotos) {
        if (photoUpload.url == null) {
            photoUpload.ignored = true;
            return;
        }
        if (!isAllowedFolder(photoUpload.url)) {
            photoUpload.ignored = true;
            photoUpload.ignoreReason = "not from an allowable folder";
        }
        if (photoUpload.isVideo()) {
            // The duration is truncated to whole seconds: 999 ms becomes 0 and is ignored, while
            // 1000 ms becomes 1 and passes. Unreadable videos report 0 and are ignored too.
            long duration = getVideoDuration(photoUpload.url);
            int durationSeconds = (int) (duration / 1000);
            if (durationSeconds < 1) {
                photoUpload.ignored = true;
                photoUpload.ignoreReason = "video is less than 1 second in length";
                AppLogger.logInfo(tag, "ignoring video, less than 1 second");
            }
        }

        // When the flag is true every item is ignored whatever the earlier checks found, and its
        // reason replaces theirs.
        if (addNewPhotos) {
            photoUpload.ignored = true;
            photoUpload.ignoreReason =
                    "scanner intentionally ignoring photos added during this time";
        }
    }

    /**
     * Same query as queryPhotos on the video table, but any exception is logged and null returned,
     * so callers skip the video half of their work.
     */
    private Cursor queryVideos(long fromTime, long toTime) {

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};
        String[] whereVal = {Long.toString(fromTime), Long.toString(toTime)};
        String where = MediaStore.Video.Media.DATE_TAKEN + " >? AND "
                + MediaStore.Video.Media.DATE_TAKEN + " <?";

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, columns, where, whereVal,
                    MediaStore.Video.Media.DATE_TAKEN);
        } catch (Exception e) {
            AppLogger.logError(tag, "exception retrieving video cursor: " + e.getLocalizedMessage());
        }

        return cursor;
    }


    /**
     * Uses a fixed notification id, so showing the notice again replaces the earlier one instead
     * of stacking.
     */
    private void showScreenshotNotification() {
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(context, "misc_channel");
        builder.c("Screenshot NOT Uploaded");
        builder.d("Veri never uploads screenshots!");
        builder.b("Veri never uploads screenshots!");
        builder.e(R.drawable.push_notification_icon);

        androidx.core.app.o.c_2 style = new androidx.core.app.o.c_2();
        style.a(context.getString(R.string.screenshot_msg));

        builder.setStyle(style);
        builder.a(true);
        Notification note = builder.a();
        note.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1310, note);
    }

    /**
     * Rules are applied per path segment from the left, and the first deciding segment wins; DCIM
     * only sets a flag and lets the loop continue.
     */
    private boolean isAllowedFolder(String url) {
        String[] pathFolders = url.split("/");

        if (pathFolders.length > 1) {
            boolean isInDcim = false;

            // The loop stops before the last segment, so the file name itself never matches a
            // folder rule.
            for (int i = 0; i < pathFolders.length - 1; i++) {
                // Because DCIM only records a flag, a later excluded folder still rejects the
                // file: DCIM/Facebook/a.jpg returns false.
                if (pathFolders[i].equalsIgnoreCase("DCIM")) {
                    isInDcim = true;
                } else if (pathFolders[i].equalsIgnoreCase(appFolder)) {
                    return false;
                } else if (pathFolders[i].equalsIgnoreCase("screenshots")) {

                    // The flag is cleared before the notice is shown, so it appears once until
                    // something sets the flag again. This also fires from getPhotosCount and
                    // getPhotos, since they call filterPhoto.
                    if (screenshotState.shouldShowScreenshotNotice(context)) {
                        screenshotState.setShowScreenshotNotice(context, false);
                        showScreenshotNotification();
                    }
                    return false;
                } else if (pathFolders[i].equalsIgnoreCase("facebook")) {
                    return false;
                } else if (pathFolders[i].equalsIgnoreCase("snapchat")) {
                    // The .mp4 check is case sensitive; a Snapchat video over 10000 ms is
                    // rejected, exactly 10000 ms is kept, and Snapchat files are accepted even
                    // outside DCIM.
                    if (url.endsWith(".mp4")) {
                        //ignore snapchat videos over 10 seconds
                        long duration =  getVideoDuration(url);
                        AppLogger.logInfo(tag, "found snapchat vid, length (ms): " + duration);

                        if (duration > 10000) {
                            AppLogger.logInfo(tag, "video longer than 10 seconds, is snapchat story, ignoring");
                            return false;
                        }
                    }
                    return true;
                }   else if (pathFolders[i].equalsIgnoreCase("whatsapp")) {
                    return false;
                } else if (pathFolders[i].equalsIgnoreCase("twitter")) {
                    return false;
                } else if (pathFolders[i].equalsIgnoreCase("instagram")) {
                    // Instagram is accepted without needing DCIM, but only if no earlier segment
                    // already rejected the path.
                    return true;
                }
            }

            // Reached when no segment decided: /storage/emulated/0/DCIM/Camera/a.jpg gives true,
            // /storage/emulated/0/Pictures/a.jpg gives false.
            return isInDcim;
        }

        // A path with no slash splits into one piece and is always rejected.
        return false;
    }

    /**
     * Photos come first and videos after, each in date order; the two lists are concatenated, not
     * merged by date.
     */
    public List<PhotoUpload> getMedia(long fromTime, long toTime, boolean addNewPhotos) {
        List<PhotoUpload> media = new ArrayList<>();

        media.addAll(getPhotos(fromTime, toTime, addNewPhotos));
        media.addAll(getVideos(fromTime, toTime, addNewPhotos));
        return media;
    }

    // rescans the time range of every stored share session
    public void rescanPending() {
        db.scheduleDbTask();
        List<Stats> records = db.getShareSessions();

        for (Stats session : records) {
            // The session's viewedAt, sentAt and updatedAt are passed as start, end and event id,
            // with false so new media are filtered only by folder and length, not force-ignored.
            scanEventAndMark(session.viewedAt, session.sentAt, session.updatedAt, false);
        }
    }

    /**
     * Passing true means media not yet in the database are saved as ignored and not linked; only
     * stored, non-ignored media get linked to this event.
     */
    public void scanEvent(long startMs, long endMs, long eventId) {
        scanEventAndMark(startMs, endMs, eventId, true);
    }

    /**
     * Without the storage permission the method returns silently and nothing is scanned or saved.
     */
    public void scanEventAndMark(long startMs, long endMs, long eventId, boolean addNewPhotos) {
        int permission = androidx.core.content.a_2.a(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            AppLogger.logInfo(tag, "scanning for times: " + startMs + " to " + endMs +
                    ", event id: " + eventId + ", mark ignored?: " + addNewPhotos);
            // One map keyed by file path serves both the photo and the video loop, so a path
            // already stored is never recorded a second time.
            HashMap<String, PhotoUpload> uploads = db.getPhotosByDateRange(startMs, endMs);

            Cursor photoCursor = queryPhotos(startMs, endMs);

            if (photoCursor != null) {
                AppLogger.logInfo(tag, "found total photo count: " + photoCursor.getCount());

                int dateColumn = photoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int dataColumn = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);

                while (photoCursor.moveToNext()) {
                    String url = photoCursor.getString(dataColumn);
                    if (url == null) {
                        continue;
                    }
                    // Unknown paths are recorded, which saves them and links them to the event if
                    // they pass filterPhoto.
                    if (!uploads.containsKey(url)) {
                        AppLogger.logInfo(tag, "scanned new url: " + url);

                        long dateTaken = photoCursor.getLong(dateColumn);
                        PhotoUpload photoUpload = new PhotoUpload(url, dateTaken);
                        // 1 = image
                        photoUpload.assetType = 1;
                        recordPhoto(photoUpload, addNewPhotos, eventId);
                    } else {
                        PhotoUpload pu = uploads.get(url);
                        boolean hasUpload = db.hasUploadHistory(url, eventId);
                        // Stored media that were ignored are never linked, even if the current
                        // scan would allow them.
                        if (!hasUpload && !pu.ignored) {
                            AppLogger.logInfo(tag,
                                    "found photo the hasn't already been marked for this event");
                            // Linking comes before the state reset so the media is attached to
                            // this event before it is queued to upload again.
                            db.addUploadEvent(url, eventId);
                            //make sure it is going to retry if it needed resubmitting
                            db.resetPhotoUploadState(url);
                        }
                    }
                }
                photoCursor.close();
            }

            // The video pass mirrors the photo pass, with asset type 2 and the same map of stored
            // paths.
            Cursor videoCursor = queryVideos(startMs, endMs);

            if (videoCursor != null) {
                AppLogger.logInfo(tag, "found video count: " + videoCursor.getCount());
                int dateColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                int dataColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);

                while (videoCursor.moveToNext()) {
                    String url = videoCursor.getString(dataColumn);
                    if (url == null) {
                        continue;
                    }
                    if (!uploads.containsKey(url)) {
                        AppLogger.logInfo(tag, "scanned new video url: " + url);
                        long dateTaken = videoCursor.getLong(dateColumn);
                        PhotoUpload photo = new PhotoUpload(url, dateTaken);
                        // 2 = video
                        photo.assetType = 2;
                        recordPhoto(photo, addNewPhotos, eventId);

                    } else {
                        PhotoUpload pu = uploads.get(url);
                        boolean hasUpload = db.hasUploadHistory(url, eventId);
                        if (!hasUpload && !pu.ignored) {
                            AppLogger.logInfo(tag, "video hasn't been marked for this event");
                            db.getPendingEventIds(pu.url);
                            db.addUploadEvent(url, eventId);
                            //make sure it is going to retry if it needed resubmitting
                            db.resetPhotoUploadState(url);
                        }
                    }
                }
                videoCursor.close();
            }
        }
    }

    /**
     * Adds photo counts to width and video counts to height without resetting them, so they add to
     * whatever the object held. Nothing is written to the database; new media are only filtered,
     * with the force-ignore flag off.
     */
    public void getPhotosCount(long startMs, long endMs, Dimensions demensions, long eventId) {
        Log.i(tag,
                "getting media count for times: " + startMs + " to " + endMs +
                        " for event : " + eventId);

        HashMap<String, PhotoUpload> uploads = db.getPhotosByDateRange(startMs, endMs);

        Cursor photoCursor = queryPhotos(startMs, endMs);

        if (photoCursor != null) {
            int dataColumn = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);

            while (photoCursor.moveToNext()) {
                String url = photoCursor.getString(dataColumn);
                if (url == null) {
                    continue;
                }
                if (!uploads.containsKey(url)) {
                    AppLogger.logInfo(tag, "scanned new url: " + url);
                    // Date 0 is enough here because the object is used only for filtering and then
                    // discarded.
                    PhotoUpload photoUpload = new PhotoUpload(url, 0);
                    filterPhoto(photoUpload, false);

                    // New media that fail the folder or length checks are left out of the count.
                    if (photoUpload.ignored) {
                        continue;
                    }
                } else {
                    PhotoUpload pu = uploads.get(url);
                    // Stored media count only when they are not ignored and not yet linked to this
                    // event, which matches what scanEventAndMark would link.
                    if (pu.ignored || db.hasUploadHistory(url, eventId)) {
                        AppLogger.logInfo(tag, "photo already uploaded to event or should be ignored: " + url);
                        continue;
                    } else {
                        AppLogger.logInfo(tag, "counting photo the hasn't already been marked for this event: " + url);
                    }
                }
                demensions.width++;
            }
            photoCursor.close();
        }

        Cursor videoCursor = queryVideos(startMs, endMs);

        if (videoCursor != null) {
            int dataColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);

            while (videoCursor.moveToNext()) {
                String url = videoCursor.getString(dataColumn);

                // Videos use the same rules as photos, counted into height.
                if (!uploads.containsKey(url)) {
                    AppLogger.logInfo(tag, "scanned new video url: " + url);

                    PhotoUpload photo = new PhotoUpload(url, 0);
                    filterPhoto(photo, false);
                    if (photo.ignored) {
                        continue;
                    }
                } else {
                    PhotoUpload pu = uploads.get(url);
                    if (pu.ignored || db.hasUploadHistory(url, eventId)) {
                        AppLogger.logInfo(tag, "video already uploaded to event or should be ignored: " + url);
                        continue;
                    } else {
                        AppLogger.logInfo(tag, "counting video the hasn't already been marked for this event: " + url);
                    }
                }
                demensions.height++;
            }
            videoCursor.close();
        }
    }

    /**
     * With addNewPhotos true each item is filtered with the force-ignore flag off; with false no
     * filter runs and every row in range is returned.
     */
    public List<PhotoUpload> getPhotos(long fromTime, long toTime, boolean addNewPhotos) {
        List<PhotoUpload> photos = new ArrayList<>();
        Cursor cursor = queryPhotos(fromTime, toTime);

        if (cursor != null) {
            int urlColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            while (cursor.moveToNext()) {
                String url = cursor.getString(urlColumn);
                long dateTaken = cursor.getLong(dateColumn);
                long createdTime = cursor.getLong(idColumn);

                PhotoUpload photoUpload = new PhotoUpload(url, dateTaken);
                photoUpload.createdTime = createdTime;
                // 1 = image
                photoUpload.assetType = 1;

                // Passing false keeps filterPhoto from force-ignoring everything, so only the
                // folder and length rules decide.
                if (addNewPhotos) {
                    filterPhoto(photoUpload, false);
                }

                if (!photoUpload.ignored) {
                    photos.add(photoUpload);
                }
            }
            cursor.close();
        }

        return photos;
    }

    /**
     * Same flow as getPhotos on the video table; filtering here can read each video's duration,
     * which opens every file.
     */
    public List<PhotoUpload> getVideos(long fromTime, long toTime, boolean addNewPhotos) {
        List<PhotoUpload> videos = new ArrayList<>();
        Cursor cursor = queryVideos(fromTime, toTime);

        if (cursor != null) {
            int urlColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);

            while (cursor.moveToNext()) {
                String url = cursor.getString(urlColumn);
                long dateTaken = cursor.getLong(dateColumn);
                long createdTime = cursor.getLong(idColumn);

                PhotoUpload photoUpload = new PhotoUpload(url, dateTaken);
                photoUpload.createdTime = createdTime;
                // 2 = video
                photoUpload.assetType = 2;

                if (addNewPhotos) {
                    filterPhoto(photoUpload, false);
                }

                if (!photoUpload.ignored) {
                    videos.add(photoUpload);
                }
            }
            cursor.close();
        }

        return videos;
    }
}
