/*
 * Static helpers used across the app: pixel and memory conversions, bitmap cropping, blurring and
 * circle masking, media-store insertion of downloaded files, asset URL building, date and duration
 * text, event time checks, share-session scheduling and cache trimming. The class keeps no mutable
 * state, and its methods lean on one another. For example, scheduleShareSessions relies on
 * getNextAlarmTime and the isEvent/hasEvent checks, makeCircular builds on cropToSquare, and
 * trimCache combines getDirectorySize with deleteRecursive. Event start and end times are seconds
 * and are multiplied by 1000 before being compared with System.currentTimeMillis. Some formatters
 * take milliseconds directly, so each caller must pass the unit a method expects.
 */
package com.evlarix.veri;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import c.b.c.p;
import c.b.c.q;

import c.d.a.C;
import c.d.a.P;

import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.misc.ArgsCallback;
import com.evlarix.veri.misc.AspectRatio;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.MediaItem;
import com.evlarix.veri.model.Stats;
import com.evlarix.veri.result.events.EventsRepository;
import com.evlarix.veri.storage.StorageClient;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.EventStartOrEndAlarm;
import com.evlarix.veri.upload.PhotoUpload;
import com.evlarix.veri.upload.UploadDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every member is static. The suppression covers the whole class, which calls several deprecated
 * platform APIs such as NetworkInfo, getDefaultDisplay, AsyncTask executors and RenderScript.
 */
@SuppressWarnings("deprecation")
public class Utils {

    /**
     * Tag used by most log calls here. A few calls pass "Utils" or "utils" instead, so filtering
     * on this tag alone misses them.
     */
    static final String logTag = "com.evlarix.veri.S";

    public static int dpToPx(float dp, Context context) {
        // densityDpi/160 is the scale factor, 160 dpi being the baseline, and the cast truncates:
        // 10.5 dp at 240 dpi is 15.75 and comes back as 15, while 16 dp at 480 dpi gives 48.
        return (int)(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int getMemoryClassBytes(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass;
        // Masking with FLAG_LARGE_HEAP tells whether the app asked for a large heap, which decides
        // which memory class applies.
        int memoryHeap = context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP;
        if (memoryHeap != 0) {
            memoryClass = am.getLargeMemoryClass();
        } else {
            memoryClass = am.getMemoryClass();
        }
        // The memory class is in megabytes, so 256 becomes 268435456 bytes. The product is an int,
        // so it stays positive only for classes below 2048.
        return memoryClass * 1024 * 1024;
    }

    /**
     * The running total is threaded through size: each call adds to the value passed in and
     * returns it, so callers start with 0, as trimCache does.
     */
    public static long getDirectorySize(Context context, File dir, long size) {
        for (File file : dir.listFiles()) {
            // Directories also add their own length() before their contents are walked.
            size += file.length();
            if (file.isDirectory())
                size = getDirectorySize(context, file, size);
        }
        return size;
    }

    public static long getVideoDuration(String path) {
        long duration = 0;
        MediaExtractor ex = new MediaExtractor();
        try {
            // Any failure from here on is caught and leaves 0 as the result, for example an
            // unreadable path or a track without a duration key.
            ex.setDataSource(path);
            int trackCount = ex.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = ex.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // Each video track overwrites duration, so with several video tracks the last one
                // wins. Files with no video track return 0.
                if (mime.startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        AppLogger.logInfo(logTag, "Duration: " + format.getLong(MediaFormat.KEY_DURATION));
                    }

                    // MediaFormat durations are in microseconds; addVideoToMediaStore divides by
                    // 1000 to get milliseconds.
                    duration = format.getLong(MediaFormat.KEY_DURATION);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the extractor is freed on failure as well.
            ex.release();
        }
        return duration;
    }


    public static Bitmap cropToSquare(Bitmap bitmap) {
        // Keeps the centered square whose side is the shorter dimension. A 400x300 bitmap gives x
        // offset 200-150=50 and a 300x300 crop; a 300x400 bitmap gives y offset 50.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            return Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
                    bitmap.getHeight());
        } else {
            return Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(),
                    bitmap.getWidth());
        }
    }

    public static Bitmap blurBitmap (Bitmap bitmap, RenderScript rs, float scale, float radius) {
        // Scaling first shrinks the work and widens the visible blur. A scale of 0.25 on 800x600
        // blurs a 200x150 bitmap, and the result stays at that reduced size.
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // Copy of the scaled input, used only as a destination with the same size and config;
        // copyTo overwrites its pixels.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        // U8_4 matches four-byte-per-pixel bitmaps. The blur intrinsic accepts radii above 0 up to
        // 25.
        ScriptIntrinsicBlur theIntrinsicInstance = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation inAlloc = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation outAlloc = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsicInstance.setRadius(radius);
        theIntrinsicInstance.setInput(inAlloc);
        theIntrinsicInstance.forEach(outAlloc);
        outAlloc.copyTo(outputBitmap);
        // The script and both allocations are destroyed before returning; rs itself is left to the
        // caller.
        theIntrinsicInstance.destroy();
        inAlloc.destroy();
        outAlloc.destroy();
        return outputBitmap;
    }

    public static Drawable createInitialsPlaceholder(Context context, String text, int widthDp, int heightDp, int color) {
        int widthPixels = dpToPx(widthDp, context);
        int heightPixels = dpToPx(heightDp, context);

        // Splits on single spaces, so repeated spaces yield empty words; those fail the length
        // check below and add nothing.
        String[] nameWords = text.split(" ");

        Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 20 scaled by display density plus 0.5, so at density 3 the size is 60.5 px.
        textPaint.setTextSize(20 * context.getResources().getDisplayMetrics().density + 0.5f);
        textPaint.setColor(color);
        textPaint.setTypeface(androidx.core.content.a.h_2.a(context, R.font.sourceserifpro_regular));
        textPaint.setAntiAlias(true);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nameWords.length; i++) {
            // Only the first and last words can contribute. With a single word both tests hit the
            // same index, so it yields one letter; "alpha beta gamma" gives "ag".
            if (i == 0 || i == nameWords.length-1) {
                String substr = nameWords[i];

                // Single-character words skip the pattern test and contribute their only
                // character.
                if (nameWords[i].length() > 1) {
                    substr = nameWords[i].substring(0, 2);
                    // A word whose first two chars match this pattern gives no letter. Otherwise
                    // the whole word is restored and its first char is used.
                    if (substr.matches("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])")) {
                        // don't use this name, it is just an emoji
                        continue;
                    } else {
                        substr = nameWords[i];
                    }
                }
                if (substr.length() > 0) builder.append(substr.charAt(0));
            }
        }

        Rect textBounds = new Rect();
        String initials = builder.toString();
        textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
        // Align.CENTER at width/2 centers the text horizontally. Subtracting exactCenterY, which
        // is negative for glyphs above the baseline, moves the baseline down so the glyph box sits
        // at the vertical middle.
        canvas.drawText(initials, widthPixels / 2, heightPixels / 2 - textBounds.exactCenterY(), textPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Uri addVideoToMediaStore(Context context, String videoFilePath, long created, String title) {
        // Before the media-store insert, the file is recorded in the upload database as an ignored
        // item with a fresh random uuid. mediaType 2 is the same code getAssetFileName treats as
        // video.
        PhotoUpload upload = new PhotoUpload(videoFilePath, created);
        upload.mediaType = 2;
        upload.ignored = true;
        upload.ignoreReason = "Downloaded from SnapShare";
        upload.uuid = UUID.randomUUID().toString();
        UploadDatabase.getInstance(context).savePhoto(upload);

        // Microseconds divided by 1000 give the milliseconds stored in the DURATION column. The
        // value is 0 when the duration could not be read.
        long dur = getVideoDuration(videoFilePath)/1000;
        AppLogger.logInfo(logTag, "len: " + dur);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, created);
        values.put(MediaStore.Images.Media.DATA, videoFilePath);
        values.put(MediaStore.Video.VideoColumns.DURATION, dur);


        // ContentResolver.insert may return null when the row is not created, and that value is
        // passed straight back to the caller.
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    public static Uri addImageToMediaStore(Context context, String imageFilePath, String title, long created, String desc) {
        // Same database record as for video, but with mediaType 1.
        PhotoUpload upload = new PhotoUpload(imageFilePath, created);
        upload.mediaType = 1;
        upload.ignored = true;
        upload.ignoreReason = "Downloaded from SnapShare";
        upload.uuid = UUID.randomUUID().toString();
        UploadDatabase.getInstance(context).savePhoto(upload);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, desc);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, created);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        values.put(MediaStore.Images.ImageColumns.DATA, imageFilePath);

        AppLogger.logInfo(logTag, "adding image to gallery: " + imageFilePath);

        try {
            ExifInterface exifInterface = new ExifInterface(imageFilePath);
            // Defaults to 0 when the tag is missing, which falls through to the default case.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            int rotationAngle = 0;
            // Maps the EXIF code to degrees. Normal, undefined, flipped and transposed codes all
            // leave 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotationAngle = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotationAngle = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotationAngle = 270; break;
                case ExifInterface.ORIENTATION_NORMAL: break;
                default: break;
            }

            // Set only when EXIF reading succeeds; on IOException the row is inserted without an
            // orientation value.
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotationAngle);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    public static p buildDefaultConfig() {
        q builder = new q();
        builder.b();
        return builder.a();
    }

    public static String randomAlphanumeric(int count) {
        // A new unseeded Random is made on each call, and each character is drawn uniformly from
        // 36 symbols. Eight characters give 36^8, about 2.8e12, possible strings; count 0 gives an
        // empty string.
        Random RANDOM = new Random();
        final String alphanum = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(count);
        for (int i=0; i<count; i++)
            sb.append(alphanum.charAt(RANDOM.nextInt(alphanum.length())));

        return sb.toString();
    }

    public static String getMediaTypeLabel(int photoCount, int videoCount) {
        boolean bothPhotosAndVideos = photoCount > 0 && videoCount > 0;
        AppLogger.logInfo(logTag, "found num items to upload: " + (photoCount + videoCount));
        // The leading space lets callers append the label to a count. Traces: (3,2) gives "
        // photos/videos", (1,0) " photo", (0,1) " video", (0,4) " videos", (4,0) " photos", and
        // (0,0) falls through to " videos".
        return bothPhotosAndVideos ? " photos/videos" : photoCount == 1 ? " photo" : videoCount == 1 ? " video" : photoCount == 0 ? " videos" : " photos";
    }

    public static String formatTimeUntil(long timestampMillis) {
        // A negative or sub-minute difference leaves every unit at 0 or below and returns an empty
        // string.
        long diff = timestampMillis - System.currentTimeMillis();
        // The constant 86,400,000 fits in an int, and days is a long, so the products below are
        // computed as longs.
        long days = diff / (24 * 60 * 60 * 1000);
        long hours = (diff - (days * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (diff - (days * 24 * 60 * 60 * 1000) - (hours * 60 * 60 * 1000)) / (60 * 1000);

        // Only the largest nonzero unit is shown: 26 h 30 min ahead gives days 1 and "1 day", and
        // 90 min gives "1 hour".
        if (days > 0) {
            return days == 1 ? days + " day" : days + " days";
        } else if (hours > 0) {
            return hours == 1 ? hours + " hour" : hours + " hours";
        } else if (minutes > 0) {
            return minutes == 1 ? minutes + " minute" : minutes + " minutes";
        }
        return "";
    }

    public static String getAvatarUrl(long userId, int width, int height) {
        // Width and height only go into the w and h query parameters; the path depends only on
        // userId.
        return "https://public.snapshare.example/avatar/" + userId + ".jpg?w=" + width + "&h=" + height;
    }

    public static String getVideoUrl(long cdnHashSeed, int width, int height, String videoFileName, boolean useHls) {
        // the seed always picks the same asset server
        Random RANDOM = new Random(cdnHashSeed);
        int numAssetServers = 4;
        // nextInt(4)+1 gives a server number from 1 to 4. getGifUrl and getImageUrl make the same
        // seeded draw, so equal seeds land on the same server in all three.
        int assetNumber = RANDOM.nextInt(numAssetServers) + 1;
        // The HLS form is a playlist path with no size parameters; width and height apply only to
        // the mp4 form.
        if (!useHls) {
            return "https://assets" + assetNumber + ".snapshare.example/" + videoFileName + ".mp4?w=" + width + "&h=" + height;
        } else {
            return "https://assets" + assetNumber + ".snapshare.example/" + videoFileName + ".m3u8";
        }
    }

    public static String formatTimeSpan(long startMillis, long endMillis) {
        // Same day, hour and minute split as formatTimeUntil, but over an explicit span.
        long diff = endMillis - startMillis;
        long days = diff / (24 * 60 * 60 * 1000);
        long hours = (diff - (days * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (diff - (days * 24 * 60 * 60 * 1000) - (hours * 60 * 60 * 1000)) / (60 * 1000);

        String result = "";
        // Lower units appear only when every higher unit shown is nonzero. 1 day 0 h 30 min gives
        // "1 days" and drops the minutes; 2 h 5 min gives "2 hours, 5 minutes". Labels are always
        // plural.
        if (days > 0) {
            result += days + " days";
            if (hours > 0) {
                result += ", " + hours + " hours";
                if (minutes > 0) {
                    result += ", " + minutes + " minutes";
                }
            }
            return result;

        } else if (hours > 0) {
            result += hours + " hours";
            if (minutes > 0) {
                result += ", " + minutes + " minutes";
            }

            return result;
        } else if (minutes > 0) {
            result += minutes + " minutes";
            return result;
        }
        // A span under a minute, or a negative one, gives an empty string.
        return "";
    }




    public static String getGifUrl(long cdnHashSeed, String videoFileName) {
        // Same seeded server draw as getVideoUrl, so a seed maps to the same server for video and
        // GIF.
        Random RANDOM = new Random(cdnHashSeed);
        int numAssetServers = 4;
        int assetNumber = RANDOM.nextInt(numAssetServers) + 1;
        return "https://assets" + assetNumber + ".snapshare.example/" + videoFileName + ".gif";
    }

    public static String getImageUrl(long eventId, String hash, int width, int height) {
        // The server draw is seeded by eventId, so all images of one event share one server
        // number.
        Random RANDOM = new Random(eventId);
        int numAssetServers = 4;
        int assetNumber = RANDOM.nextInt(numAssetServers) + 1;
        // Every branch below overwrites these defaults.
        int scaledWidth = 750;
        int scaledHeight = 1334;

        // Picks a size bucket. 300x800 gives 250x250, 500x500 gives 414x414, 700x1000 gives
        // 750x1334 and 800x1400 gives 1242x2208. The largest bucket needs width of at least 750
        // and height of at least 1334.
        if (width < 325 || height < 325) {
            scaledWidth = 250;
            scaledHeight = 250;
        } else if (height < 600 || width < 600) {
            scaledWidth = 414;
            scaledHeight = 414;
        } else if (height < 1334 || width < 750) {
            scaledWidth = 750;
            scaledHeight = 1334;
        } else {
            scaledWidth = 1242;
            scaledHeight = 2208;
        }

        return "https://assets" + assetNumber + ".snapshare.example/" + hash + ".jpg?w=" + scaledWidth + "&h=" + scaledHeight;
    }

    public static String getAssetFileName(MediaItem mediaItem) {
        // Type 2 gets a video name: the plain mp4, or, when has_full_length_video is set, the _fl
        // name with the stored extension. Every other type gets the _hr.jpg image name.
        return mediaItem.type == 2 ?
                (!mediaItem.has_full_length_video ?
                        (mediaItem.s3Path + ".mp4") :
                        (mediaItem.s3Path + "_fl." + mediaItem.full_length_video_type))
                : (mediaItem.s3Path + "_hr.jpg");
    }

    public static String buildErrorReport(Exception exception) {
        // The report is a fixed prefix, then the exception's toString, then one stack frame per
        // line. Causes and suppressed exceptions are not included.
        StringBuilder sb = new StringBuilder("VideoTranscoding: ");
        sb.append(exception.toString());

        String NEWLINE = System.getProperty("line.separator");
        sb.append(NEWLINE);
        //add the stack trace too, if available
        StackTraceElement[] stackTrace = exception.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            sb.append(element);
            sb.append(NEWLINE);
        }

        return sb.toString();
    }

    /**
     * ms is in milliseconds here, unlike the second-based formatters further down.
     */
    public static String formatDayAndTime(TimeZone timezone, long ms) {
        // The Calendar only carries the instant; the output zone comes from setTimeZone on the
        // formatter.
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("h:mm a MMMM d");
        format.setTimeZone(timezone);
        return format.format(calendar.getTime());
    }

    /**
     * start and end are in seconds. Comparing them only decides how much date to show; only end is
     * formatted.
     */
    public static String formatTimeWithDate(TimeZone timezone, long start, long end) {
        Calendar startCalendar = Calendar.getInstance(timezone);
        startCalendar.setTimeInMillis(start * 1000);

        Calendar endCalendar = Calendar.getInstance(timezone);
        endCalendar.setTimeInMillis(end * 1000);

        // Days and years are read in the given zone, so the same two instants can be one day in
        // one zone and two days in another.
        int start_day = startCalendar.get(Calendar.DAY_OF_YEAR);
        int end_day = endCalendar.get(Calendar.DAY_OF_YEAR);
        int start_year = startCalendar.get(Calendar.YEAR);
        int end_year = endCalendar.get(Calendar.YEAR);

        String dateString;
        // A start late in one year and an end early in the next take the pattern with the year.
        // Two instants on the same day print only the time.
        if (end_year != start_year) {
            dateString = "h:mm a MMMM d, yyyy";
        } else {
            if (end_day != start_day) {
                dateString = "h:mm a MMMM d";
            } else {
                dateString = "h:mm a";
            }
        }
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern(dateString);
        format.setTimeZone(timezone);
        return format.format(endCalendar.getTime());
    }

    /**
     * Builds a flat attribute map whose values mix types. Flags are strings, counts are numbers
     * and anyEventAdmin is a Boolean, so readers must not assume one value type.
     */
    public static Map<String, Object> buildUserProfileMap(Context context, AccountData account, List<Event> events) {
        boolean photosPermission = androidx.core.content.a_2.a(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean notificationsEnabled = androidx.core.app.r.a(context).a();
        // Both counts are read from the upload database at call time.
        long photosUploaded = UploadDatabase.getInstance(context).countUploadedItems();
        long photosPending = UploadDatabase.getInstance(context).countUploadingItems();

        Map<String, Object> params = new HashMap<>();
        // anyEventActive relies on isEventOngoing, so an event starting or ending exactly now does
        // not count.
        params.put("anyActiveEvent",  anyEventActive(events) ? "true" : "false");
        params.put("pushNotifications", notificationsEnabled ? "allowed" : "denied");
        params.put("photoSetting", photosPermission ? "allowed" : "denied");
        params.put("wifiOnlySetting", account.wifiOnly ? "on" : "off");
        // countEventsOfType counts only events whose accepted field is 1.
        params.put("eventsAccepted", countEventsOfType(events));
        params.put("assetsUploaded", photosUploaded);
        params.put("anyEventAdmin", anyEventEditable(events));
        params.put("uploadsPending", photosPending);

        // Takes the first and last space-separated words. A one-word name fills both with that
        // word, and a name starting with a space gives an empty firstName.
        String[] nameSplit = account.name.split(" ");
        String firstName = nameSplit[0];
        String lastName = nameSplit[nameSplit.length - 1];

        params.put("firstName", firstName);
        params.put("lastName", lastName);

        // email is left out when null or empty. phoneNumber, memberId and userId are always put as
        // they are.
        if (account.email != null && !account.email.isEmpty()) {
            params.put("email", account.email);
        }

        params.put("phoneNumber", account.phoneNumber);
        params.put("tkMemberID", account.memberId);
        params.put("veriUserID", account.userId);
        params.put("platform", "android");
        return params;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme with this app's package name makes the settings details screen open
        // for this app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void setStatusBarColor2(Activity appCompatActivity, int color) {
        // Window.setStatusBarColor exists from API 21 on; on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompatActivity.getWindow().setStatusBarColor(color);
        }
    }

    public static void postEventUpdate(Context context, long eventId) {
        // The repository receives a FeedbackEmailTask built for this event id.
        EventsRepository.getInstance().applyEventUpdate(new FeedbackEmailTask(context, eventId));
    }

    public static void loadAvatar(Context context, long userId, ImageView imageView, int width, int height, long cacheKey) {
        String url = getAvatarUrl(userId, width, height);
        // A nonzero cacheKey is appended as an extra query parameter, so changing it changes the
        // URL; 0 leaves the plain URL.
        if (cacheKey != 0) {
            url += "&x=" + cacheKey;
        }
        c.d.a.J requestBuilder = C.a(context).a(url);

        requestBuilder.a(R.drawable.default_avatar);
        requestBuilder.c();
        requestBuilder.a();
        requestBuilder.b();
        requestBuilder.a(imageView, new BitmapLoadCallback(imageView, context));
    }

    public static void loadAvatarDefault(Context context, long userId, ImageView imageView, long cacheKey) {
        // 100 by 100 is passed on to getAvatarUrl as the requested size.
        loadAvatar(context, userId, imageView, 100, 100, cacheKey);
    }

    public static void loadEventImage(Context context, long eventId, String imageHash, P imageTarget) {
        // The thumbnail size is used for both sides, so the getImageUrl bucket depends on that one
        // value alone.
        String imageLink = getImageUrl(eventId, imageHash, VeriApplication.thumbnailSize, VeriApplication.thumbnailSize);
        C.a(context).a(imageLink).a(imageTarget);
    }

    public static void scheduleShareSession(Context context, Event event, AccountApi accountApi) {
        // Wraps the event in a one-element list so single and bulk scheduling follow one path.
        List<Event> events = new ArrayList<>();
        events.add(event);
        scheduleShareSessions(context, events, accountApi);
    }

    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException when nothing can view the uri. Unlike
        // openPlayStore, this method does not catch it.
        context.startActivity(i);
    }

    public static void scheduleShareSessions(Context context, List<Event> events, AccountApi accountApi) {
        // schedule the first alarm to alert the start/end of an event
        long alarmTime = getNextAlarmTime(events);
        if (alarmTime > 0) {
            Date alarmDate = new Date(alarmTime);
            AppLogger.logInfo(logTag, "installing next alarm at " + alarmDate);
            Intent iEventStartEndAlarm = new Intent(context, EventStartOrEndAlarm.class);
            // Request code 0 and an identical intent yield the same PendingIntent each time.
            // AlarmManager.set with an equal PendingIntent replaces the earlier alarm, so at most
            // one boundary alarm is pending.
            PendingIntent eventStartEndIntent = PendingIntent.getBroadcast(context, 0, iEventStartEndAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Fires 5 s after the boundary. The event checks use strict comparisons, so at the
            // exact start or end an event is neither ongoing nor ended; the delay lets the
            // receiver see the new state.
            alarmMgr.set(AlarmManager.RTC_WAKEUP,  alarmTime + 5000, eventStartEndIntent);
        }

        for (Event event : events) {
            // For an ended event, an active session is clamped so that it ends at the event end
            // time, converted to ms.
            if (hasEventEnded(event)) {
                // make sure the current share session ends at the event's end time
                Stats stats = UploadDatabase.getInstance(context).getActiveShareSession(event.eventId);
                if (stats != null) {
                    AppLogger.logInfo(logTag, "current share session found for past event, updating... event id: " + event.eventId);
                    stats.sentAt = event.endTime * 1000L;
                    UploadDatabase.getInstance(context).saveShareSession(stats);
                }
            } else if (!isEventInFuture(event) || event.accepted != 1) {
                if (isEventOngoing(event) && event.accepted == 1) {
                    Stats stats = UploadDatabase.getInstance(context).getActiveShareSession(event.eventId);
                    // Only moves sentAt earlier, never later, so an active session never runs past
                    // the event end.
                    if (stats != null && stats.sentAt > (event.endTime * 1000L)) {
                        AppLogger.logInfo(logTag, "current share session is out of sync with event end time! Resetting for event: " + event.eventId);
                        stats.sentAt = event.endTime * 1000L;
                        UploadDatabase.getInstance(context).saveShareSession(stats);
                    }
                    // The per-event flag is set before the database check, so once it is set,
                    // later calls skip this block for that event even when no session was created.
                    // A new session runs from now until the event end.
                    if (!accountApi.isFirstShareSessionSet(event.eventId)) {
                        accountApi.setFirstShareSessionSet(event.eventId);
                        if (!UploadDatabase.getInstance(context).hasShareSessionForEvent(event)) {
                            // for current events, schedule to sync as soon as possible
                            AppLogger.logInfo(logTag, "setting initial share session");
                            UploadDatabase.getInstance(context).startSharing(event.eventId, System.currentTimeMillis(), event.endTime * 1000L);
                        }
                    }
                }
            } else {
                // accepted future event: (re)create its share session for the event's time span
                if (UploadDatabase.getInstance(context).hasShareSessionForEvent(event)) {
                    // this will ensure that the current share session end matches the event end time, if it has
                    // changed.
                    AppLogger.logInfo(logTag, "resetting share session for future event in case times have changed: " + event.hash);
                    UploadDatabase.getInstance(context).deleteShareSessions(event.eventId);
                } else {
                    AppLogger.logInfo(logTag, "no share session scheduled for event: " + event.hash);

                    // With no session and the flag already set, the event is skipped. A session is
                    // therefore created only the first time an accepted future event is seen
                    // without one.
                    if (accountApi.isFirstShareSessionSet(event.eventId)) {
                        continue;
                    } else {
                        AppLogger.logInfo(logTag, "setting intial share session");
                        accountApi.setFirstShareSessionSet(event.eventId);
                    }

                }
                // Both paths that reach here, replacement and first creation, schedule sharing
                // from the event start to its end in ms.
                UploadDatabase.getInstance(context).startSharing(event.eventId, event.startTime * 1000L, event.endTime * 1000L);
            }
        }
        // Runs after every pass, including when events is empty.
        AutoSharingService.startIfNeeded(context);
    }

    public static void startUploadTask(StorageClient client, File tempFile, long eventId, ArgsCallback argsCallback) {
        EventPhotoUploadTask uploadTask = new EventPhotoUploadTask(eventId, client, tempFile, argsCallback);
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing on AsyncTask's serial
        // default executor.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void startProcessingTask(File imageFile, Context context, StorageClient client, long userId) {
        AvatarUploadTask task = new AvatarUploadTask(userId, client, imageFile, context);
        // Same parallel executor as startUploadTask.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Both streams are closed on success and on
     * failure, and failures are logged, not thrown; the file is then deleted.
     */
    public static void copyStreamToFile(InputStream in, File file) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte data[] = new byte[1024];
            int count;
            // The loop ends when read returns 0 as well as when it returns -1.
            while ((count = in.read(data)) > 0) {
                output.write(data, 0, count);
            }
            // The finally block closes both streams again, which covers the path where an
            // exception skipped these calls.
            output.close();
            in.close();
        } catch (Exception e) {
            AppLogger.logInfo(logTag, "excpetion copying input stream to file: " + e);
            e.printStackTrace();
            // A partial file is not kept, so callers that check exists() see the failure.
            file.delete();
        } finally {
            // Close failures are only printed, never rethrown.
            try {
                if (output != null) {
                    output.close();
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isValidCoordinate(float latitude, float longitude) {
        // Bounds are inclusive, so exactly ±90 and ±180 pass. NaN fails every comparison and
        // returns false.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    public static boolean isEventEndingSoon(Event event) {
        // Event times are in seconds, so now is converted to seconds. Events that have already
        // ended also count as ending soon, because the difference is negative.
        long now = System.currentTimeMillis() / 1000;
        long endingSoonBuffer = 60 * 60 * 4; // four hours
        return event.endTime - now < endingSoonBuffer;
    }

    public static boolean deleteRecursive(File dir) {
        // Depth-first: a directory's contents are deleted before the directory itself, because
        // delete() on a non-empty directory fails.
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                // Stops at the first failure and returns false; entries already deleted stay gone
                // and the rest stay in place.
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static boolean anyEventActive(List<Event> events) {
        // An empty list returns false.
        for (Event event : events) {
            if (isEventOngoing(event)) {
                return true;
            }
        }
        return false;
    }

    public static int getDaysUntilStart(Event event) {
        // Integer division truncates toward zero: 36 h ahead gives 1, 12 h ahead gives 0, and 30 h
        // past gives -1.
        return (int)((event.startTime - (System.currentTimeMillis() / 1000)) / (24 * 60 * 60));
    }

    public static long getNextAlarmTime(List<Event> events) {
        // Event times are in seconds, so now is taken in seconds too.
        long now = System.currentTimeMillis() / 1000;
        long lowestSeenValue = -1;
        for (Event event : events) {
            long eventStart = event.startTime;
            long eventEnd = event.endTime;

            // Both boundaries of every event compete, so the result is the earliest start or end
            // strictly after now. For events spanning 100–200 s and 150–300 s ahead, the result is
            // 100 s.
            if (eventStart > now) {
                if (lowestSeenValue < 0 || eventStart < lowestSeenValue) {
                    lowestSeenValue = eventStart;
                }
            }

            if (eventEnd > now) {
                if (lowestSeenValue < 0 || eventEnd < lowestSeenValue) {
                    lowestSeenValue = eventEnd;
                }
            }
        }
        // Converts to ms; with nothing ahead, -1 becomes -1000.
        return lowestSeenValue * 1000;
    }

    public static Intent buildRateIntent(Context context) {
        String packageName = context.getPackageName();
        Log.i(logTag, buildPlayStoreUri(packageName).toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, buildPlayStoreUri(packageName));
        // When the store app is installed the intent is pinned to it. Otherwise any ACTION_VIEW
        // handler can take the https uri.
        boolean marketFound = isAppInstalled(context, "com.android.vending");
        if (marketFound) {
            intent.setPackage("com.android.vending");
        }

        return intent;
    }

    public static Bitmap makeCircular(Bitmap bitmap) {
        // Crops first so the circle fills a square whose side is the shorter dimension.
        Bitmap squareCorp = cropToSquare(bitmap);
        Bitmap output = Bitmap.createBitmap(squareCorp.getWidth(), squareCorp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        /**This final int color value is just for draw the circle**/
        final int color = 0xff424242;
        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, squareCorp.getWidth(), squareCorp.getHeight());

        /**This line is so that the circle will be smooth no matter how low the resolution is**/
        paint.setAntiAlias(true);

        // Clears the canvas to fully transparent so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);

        /**This line will determine what color is the circle**/
        paint.setColor(color);
        // Center and radius use integer halves, so a 101-px side gives a radius of 50.
        canvas.drawCircle(squareCorp.getWidth() / 2, squareCorp.getHeight() / 2, squareCorp.getWidth() / 2, paint);

        /**Only keep the bitmap's pixels inside the circle.**/
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        /**Then just draw the bitmap.**/
        canvas.drawBitmap(squareCorp, rect, rect, paint);

        /**And just return the output.**/
        return output;
    }

    private static Uri buildPlayStoreUri(String packageName) {
        // A null package name yields a null uri.
        return packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static String getAppName() {
        return "SnapShare";
    }

    public static String formatDurationShort(long startMillis, long endMillis) {
        // Same split and nesting as formatTimeSpan with D, H and M labels: 1 day 3 h 20 min gives
        // "1D 3H 20M", and 2 h 0 min gives "2H".
        long diff = endMillis - startMillis;
        long days = diff / (24 * 60 * 60 * 1000);
        long hours = (diff - (days * 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (diff - (days * 24 * 60 * 60 * 1000) - (hours * 60 * 60 * 1000)) / (60 * 1000);

        String result = "";
        if (days > 0) {
            result += days + "D";
            if (hours > 0) {
                result += " " + hours + "H";
                if (minutes > 0) {
                    result += " " + minutes + "M";
                }
            }
            return result;

        } else if (hours > 0) {
            result += hours + "H";
            if (minutes > 0) {
                result += " " + minutes + "M";
            }

            return result;
        } else if (minutes > 0) {
            result += minutes + "M";
            return result;
        }
        return "";
    }

    public static String formatDate(TimeZone timezone, long start) {
        // start is in seconds.
        Calendar calendar1 = Calendar.getInstance(timezone);
        calendar1.setTimeInMillis(start*1000);
        SimpleDateFormat format1 = new SimpleDateFormat("MMMM d, yyyy");
        format1.setTimeZone(timezone);
        return format1.format(calendar1.getTime());
    }

    public static String formatDateRange(TimeZone timezone, long start, long end) {
        Calendar calendar1 = Calendar.getInstance(timezone);
        calendar1.setTimeInMillis(start*1000);

        Calendar calendar2 = Calendar.getInstance(timezone);
        calendar2.setTimeInMillis(end*1000);

        // Month, day and year are read in the given zone. Each lower field only matters when the
        // higher ones match.
        int month1 = calendar1.get(Calendar.MONTH);
        int month2 = calendar2.get(Calendar.MONTH);
        int day1 = calendar1.get(Calendar.DATE);
        int day2 = calendar2.get(Calendar.DATE);
        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);
        SimpleDateFormat format1;
        SimpleDateFormat format2;
        // Different years print both full dates joined by " - ". This is the only case that
        // reaches the final return.
        if (year2 != year1) {
            format1 = new SimpleDateFormat("MMMM d, yyyy");
            format1.setTimeZone(timezone);
            format2 = new SimpleDateFormat("MMMM d, yyyy");
            format2.setTimeZone(timezone);
        }
        else {
            // Same year, different month: the year is printed once, after the end date.
            if (month2 != month1) {
                format1 = new SimpleDateFormat("MMMM d - ");
                format1.setTimeZone(timezone);
                format2 = new SimpleDateFormat("MMMM d, yyyy");
                format2.setTimeZone(timezone);
                return format1.format(calendar1.getTime()) + format2.format(calendar2.getTime());
            }
            else {
                // Same month and year: the month name and year are printed once around "3 - 5"
                // style day numbers. A single day prints one full date.
                if (day2 != day1) {
                    format1 = new SimpleDateFormat("MMMM d - ");
                    format1.setTimeZone(timezone);
                    format2 = new SimpleDateFormat("d, yyyy");
                    format2.setTimeZone(timezone);
                    return format1.format(calendar1.getTime()) + format2.format(calendar2.getTime());
                }
                else {
                    format1 = new SimpleDateFormat("MMMM d, yyyy");
                    format1.setTimeZone(timezone);
                    return format1.format(calendar1.getTime());
                }
            }
        }

        return format1.format(calendar1.getTime()) + " - " + format2.format(calendar2.getTime());
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        // Linear scan over every installed application, requested with no flags.
        List<ApplicationInfo> installedApplications = manager.getInstalledApplications(0);

        for(ApplicationInfo info : installedApplications) {
            if(info.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    public static int getEventDurationHours(Event event) {
        // Converts seconds to whole hours, truncated, so 90 minutes gives 1.
        return (int)((event.endTime - event.startTime) / (60 * 60));
    }

    public static File getDcimDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public static String getEventImageUrl(long eventId, long cacheKey) {
        // Unlike getAvatarUrl, the size is fixed at 400x400 and cacheKey is always appended, 0
        // included.
        return "https://public.snapshare.example/event/" + eventId + ".jpg?w=400&h=400&x=" + cacheKey;
    }

    public static String getAppVersionName(Context context) {
        String longName;
        try {
            longName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On lookup failure this literal replaces the version name.
            longName = "version=null";
        }
        return longName;
    }

    /**
     * ms is in seconds here. A time on the current day of the current year prints as "at h:mm a". The zone
     * name is added only when the event zone differs from the device zone.
     */
    public static String formatEventTime(TimeZone timezone, long ms) {
        Calendar calendar1 = Calendar.getInstance(timezone);
        // Seconds are converted to ms. The comparison calendar below uses the same event zone, so
        // "today" means today in that zone.
        calendar1.setTimeInMillis(ms * 1000);

        Calendar calendar2 = Calendar.getInstance(timezone);
        calendar2.setTimeInMillis(System.currentTimeMillis());

        SimpleDateFormat format;
        String prefix = "";
        String suffix = "";
        TimeZone deviceTimeZone = TimeZone.getDefault();
        if (!timezone.equals(deviceTimeZone)) {
            // The z pattern letter prints the zone's short name.
            suffix = " z";
        }

        if (calendar2.get(Calendar.DAY_OF_YEAR) == calendar1.get(Calendar.DAY_OF_YEAR)
                && calendar2.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)) {
            format = new SimpleDateFormat("h:mm a" + suffix);
            format.setTimeZone(timezone);
            prefix = "at ";
        } else {
            format = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a" + suffix);
            format.setTimeZone(timezone);
        }

        return prefix + format.format(calendar1.getTime());
    }

    public static String formatTimeRangeCompact(TimeZone timezone, long start, long end) {
        Calendar calendar1 = Calendar.getInstance(timezone);
        // start and end are milliseconds here, not seconds.
        calendar1.setTimeInMillis(start);

        Calendar calendar2 = Calendar.getInstance(timezone);
        calendar2.setTimeInMillis(end);

        int year1 = calendar1.get(Calendar.YEAR);
        int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int year2 = calendar2.get(Calendar.YEAR);
        int day2 = calendar2.get(Calendar.DAY_OF_YEAR);

        SimpleDateFormat format;
        // When both instants fall on the same day in the zone, only the times print around " and
        // ". Otherwise each time carries its month and day.
        if (year1 != year2 || day1 != day2) {
            format = new SimpleDateFormat("h:mm a MMMM d");
        } else {
            format = new SimpleDateFormat("h:mm a");
        }
        format.setTimeZone(timezone);
        return format.format(calendar1.getTime()) + " and " + format.format(calendar2.getTime());
    }

    public static boolean anyEventEditable(List<Event> events) {
        for (Event event : events) {
            // Returns on the first event where isManager() is true; an empty list gives false.
            if (event.isManager()) {
                return true;
            }
        }
        return false;
    }

    public static int getVersionCode(Context context) {
        int v=0;
        try {
            // Falls back to 0 when the package lookup fails.
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    public static int countEventsOfType(List<Event> events) {
        int count = 0;
        for (Event e : events) {
            // Only accepted == 1 counts; all other values are skipped.
            if (e.accepted == 1) {
                count++;
            }
        }
        return count;
    }

    public static File getTempImageFile() {
        String state = Environment.getExternalStorageState();
        // Returns null unless external storage is mounted, so callers must null-check the result.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            AppLogger.logError(logTag, "unable to write to external storage, state: " + VeriApplication.getAppContext().getExternalCacheDir());
            return null;
        } else {
            File dir = VeriApplication.getAppContext().getExternalCacheDir();
            // The fixed name inside the external cache directory means each call returns the same
            // path, and new content overwrites the previous temp image.
            File file = new File(dir, "tempveri.jpg");
            // Creates the directory when missing; the file itself is not created here.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            AppLogger.logInfo(logTag, "returning temp image file: " + file.getAbsolutePath() + ", exists?: " + file.exists());
            return file;

        }
    }

    public static String formatTimeOnly(TimeZone timezone, long utcTimeSeconds) {
        Calendar c1 = Calendar.getInstance(timezone);
        // Seconds are converted to ms. The zone name is appended only when the given zone differs
        // from the device zone.
        c1.setTimeInMillis(utcTimeSeconds * 1000);
        String suffix = "";
        if (!timezone.equals(TimeZone.getDefault())) {
            suffix = " z";
        }
        SimpleDateFormat format = new SimpleDateFormat("h:mm a" + suffix);
        format.setTimeZone(timezone);
        return format.format(c1.getTime());
    }

    public static boolean isEventOngoing(Event event) {
        // Strict on both sides, so at exactly start or end the event is not ongoing.
        return event.startTime * 1000L < System.currentTimeMillis() && event.endTime * 1000L > System.currentTimeMillis();
    }

    public static AspectRatio getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // Point receives the display width and height in pixels.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return new AspectRatio(width, height);
    }

    public static String formatTimeAgo(TimeZone timezone, long utcTimeMillis) {
        // Elapsed ms is reduced to whole minutes and then hours: 150 min gives "2h ago", and 45
        // min gives "45m ago".
        long diff = System.currentTimeMillis() - utcTimeMillis;
        diff /= 1000;
        diff /= 60;
        long hours = diff / 60;
        String timeAgo;
        // Beyond 24 h the relative text gives way to an absolute date.
        if (hours < 24) {
            timeAgo = hours > 0 ? hours + "h ago" : diff + "m ago";
        } else {
            Calendar c2 = Calendar.getInstance(timezone);
            c2.setTimeInMillis(System.currentTimeMillis());

            Calendar c1 = Calendar.getInstance(timezone);
            c1.setTimeInMillis(utcTimeMillis);
            // Other years show the date with its year and no time; the current year shows month,
            // day and time.
            if (c2.get(Calendar.YEAR) != c1.get(Calendar.YEAR)) {
                SimpleDateFormat format2 = new SimpleDateFormat("MMM d, yyyy");
                format2.setTimeZone(timezone);
                timeAgo = format2.format(c1.getTime());
            } else {
                String suffix = "";
                TimeZone deviceTimeZone = TimeZone.getDefault();
                if (!timezone.equals(deviceTimeZone)) {
                    suffix = " z";
                }
                SimpleDateFormat format = new SimpleDateFormat("MMM d h:mm a" + suffix);
                format.setTimeZone(timezone);
                timeAgo = format.format(c1.getTime());
            }
        }
        return timeAgo;
    }

    public static boolean isEventNotEnded(Event e) {
        // At the exact end time, both this and hasEventEnded return false.
        return e.endTime * 1000L > System.currentTimeMillis();
    }

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which is reported as unavailable.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean hasEventStarted(Event event) {
        return event.startTime * 1000L < System.currentTimeMillis();
    }

    public static Bitmap loadCachedAvatar(Context context) {
        // Reads a fixed file in internal storage. BitmapFactory.decodeFile returns null if the
        // file is missing or cannot be decoded.
        File avatarFile = new File(context.getFilesDir(), "my_avatar.jpg");
        AppLogger.logInfo("utils", "loading avatar from file: " + avatarFile.getAbsolutePath());

        return BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
    }

    public static boolean isEventInFuture(Event event) {
        return event.startTime * 1000L > System.currentTimeMillis();
    }

    public static boolean isWifiConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return network != null && network.isConnected();
    }

    public static void openFeedbackForm(Context context) {
        openUrl(context, "https://forms.snapshare.example/to/FORM_ID");
    }

    public static void openPlayStore(Context context) {
        String appPackageName = "com.evlarix.veri";
        try {
            // The market scheme targets an installed store app. When no activity handles it, the
            // https uri is tried instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static boolean hasEventEnded(Event event) {
        return event.endTime * 1000L < System.currentTimeMillis();
    }

    public static void scanTempImage(Context context) {
        // Deletes the temp image if present, then scans the whole external cache directory rather
        // than a single file.
        File fileToScan = getTempImageFile();
        if (fileToScan != null && fileToScan.exists()) {
            fileToScan.delete();
        }
        MediaScannerConnection.scanFile(context, new String[] { VeriApplication.getAppContext().getExternalCacheDir().toString() }, null, new MediaScanCompletedListener());
    }

    public static boolean needsSync(Event event) {
        // Returns true when liked_placeholder_never_used is greater than startTime, compared as
        // raw values.
        long startTime = event.liked_placeholder_never_used;
        if (startTime > event.startTime) {
            return true;
        }

        // Six hours is 21,600,000 ms, so the event also needs sync once its end is more than six
        // hours in the past.
        long sixHours = 1000 * 60 * 60 * 6;
        long eventEnds = event.endTime * 1000L + sixHours;
        return eventEnds < System.currentTimeMillis();
    }

    public static void trimCache(Context context) {
        // Uses decimal megabytes, so the limit is 100,000,000 bytes.
        final long MAX_CACHE_SIZE_BYTES = 100 * 1000000L;
        long size = getDirectorySize(context, context.getCacheDir(), 0);
        AppLogger.logInfo(logTag, "cache size: " + size);
        if (size > MAX_CACHE_SIZE_BYTES) {
            AppLogger.logInfo("Utils", "trimming cache, over 100 MB... (" + size + ")");
            try {
                File dir = context.getCacheDir();
                if(dir!= null && dir.isDirectory()) {
                    // Deletes the whole cache directory, the directory included, not just enough
                    // to fall under the limit. Exceptions are ignored.
                    deleteRecursive(dir);
                }
            } catch (Exception e) { }
        }
    }
}
