/*
 * Gathers the static helpers that screens and background work call directly: unit and time
 * arithmetic, date and duration text, media URLs resolved through the application's storage
 * component, bitmap cropping and blurring, gallery saving, uploads, intents, and share-session
 * alarm scheduling. The class keeps no instance state, and its only field is the log tag. Event
 * times are stored in seconds, so most helpers multiply by 1000 before comparing with
 * System.currentTimeMillis(). Gallery saves write the media and then record its path in
 * PhotoUploadDatabase as ignored. scheduleShareAlarms reads and rewrites share sessions in that
 * same database before asking the auto-sharing service to start.
 */
package com.evlarix.veri;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.misc.AspectRatio;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.ShareSession;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.EventStartOrEndAlarm;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.evlarix.veri.upload.UploadRecord;

import java.io.File;
import java.io.FileDescriptor;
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

public class AppUtils {
	/**
	 * Package-private tag for LogUtil and Log calls; several methods here log under other literal
	 * tags instead.
	 */
	static final String LOG_TAG = "com.evlarix.veri.k";

	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates toward zero: on a 480 dpi
	 * screen 10 dp gives 10 * 3.0 = 30 px, and 10.5 dp at 420 dpi gives 27.5625, cut to 27.
	 */
	public static int dpToPx(float dp, Context context){
		return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * startTime is in seconds, so now is taken in seconds too and the gap is divided by 86400.
	 * Integer division truncates toward zero: 36 hours ahead gives 1, 36 hours past gives -1, and
	 * anything within a day either side gives 0.
	 */
	public static int daysUntilEvent(Event event){
		long now = System.currentTimeMillis() / 1000;
		return (int) ((event.startTime - now) / (60 * 60 * 24));
	}

	/**
	 * Adds length() of every entry and recurses into subdirectories, threading the running total
	 * through the size argument, so callers start with 0. A directory entry adds its own length()
	 * before its children are counted; context is only passed along.
	 */
	public static long getDirectorySize(Context context, File dir, long size) {
		for (File file : dir.listFiles()) {
			long fileSize = file.length();
			size += fileSize;

			if (file.isDirectory())
				size = getDirectorySize(context, file, size);
		}
		return size;
	}

	/**
	 * Reads versionName of this package from PackageManager; the fallback text is returned only
	 * when the lookup throws NameNotFoundException.
	 */
	public static String getAppVersionName(Context context){
		String versionName = "version=null";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Same lookup as getAppVersionName, returning the integer versionCode, or 0 when the package
	 * lookup fails.
	 */
	public static int getAppVersionCode(Context context){
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Opens the file with MediaExtractor and reads KEY_DURATION, which MediaFormat gives in
	 * microseconds, from video tracks. When several tracks are video, the last one wins. Any
	 * failure, including a missing file, is caught and leaves 0; the finally block releases the
	 * extractor on every path.
	 */
	public static long getVideoDuration(String path){
		long duration = 0;
		MediaExtractor mex = new MediaExtractor();
		try {
			mex.setDataSource(path);
			MediaFormat mf = null;
			for (int i = 0; i < mex.getTrackCount(); i++) {
				mf = mex.getTrackFormat(i);
				String mime = mf.getString(MediaFormat.KEY_MIME);
				// Only tracks whose MIME type starts with "video/" count, so an audio-only file
				// returns 0.
				if (mime.startsWith("video/")) {
					if(mf.containsKey(MediaFormat.KEY_DURATION)){
						LogUtil.logInfo(LOG_TAG, "Duration: " + mf.getLong(MediaFormat.KEY_DURATION));
					}
					duration = mf.getLong(MediaFormat.KEY_DURATION);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mex.release();
		}
		return duration;
	}

	/**
	 * Picks the earliest start or end time strictly after now across all events, comparing in
	 * seconds, and returns it in milliseconds; nextEventTime < 0 means nothing found yet. Example
	 * at now = 1000: events (900, 1500) and (1200, 2000) give candidates 1500, 1200 and 2000, so
	 * 1200 s wins and 1,200,000 is returned. With no future time the result is -1 * 1000 = -1000,
	 * which scheduleShareAlarms rejects through its > 0 test.
	 */
	public static long getNextEventTime(List<Event> events){
		long now = System.currentTimeMillis() / 1000;
		long nextEventTime = -1;
		for(Event event : events){
			long eventStartTime = event.startTime;
			long eventEndTime = event.endTime;
			if(eventStartTime > now && (nextEventTime < 0 || eventStartTime < nextEventTime)){
				nextEventTime = eventStartTime;
			}
			if(eventEndTime > now && (nextEventTime < 0 || eventEndTime < nextEventTime)){
				nextEventTime = eventEndTime;
			}
		}
		return nextEventTime * 1000;
	}

	/**
	 * Builds a VIEW intent for the store's web details page of this package, and pins it to the
	 * store app when isPackageInstalled finds it, so only that app can resolve the intent.
	 */
	public static Intent createRateAppIntent(Context context) {
		String packageName = context.getPackageName();
		Log.i(LOG_TAG, buildPlayStoreUri(packageName).toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, buildPlayStoreUri(packageName));
		if (isPackageInstalled(context, "com.android.vending")) {
			intent.setPackage("com.android.vending");
		}
		return intent;
	}


	/**
	 * Takes the centered square whose side is the shorter dimension. For 400x300 the side is 300
	 * and x starts at 200 - 150 = 50; for 300x400, y starts at 50. A square input takes the first
	 * branch with offset 0.
	 */
	public static Bitmap cropToSquare(Bitmap bitmap){
		if (bitmap.getWidth() >= bitmap.getHeight()){
			bitmap = Bitmap.createBitmap(
					bitmap,
					bitmap.getWidth()/2 - bitmap.getHeight()/2,
					0,
					bitmap.getHeight(),
					bitmap.getHeight()
			);

		}else{
			bitmap = Bitmap.createBitmap(
					bitmap,
					0,
					bitmap.getHeight()/2 - bitmap.getWidth()/2,
					bitmap.getWidth(),
					bitmap.getWidth()
			);
		}
		return bitmap;
	}

	/**
	 * Downscales first, so the blur works on fewer pixels and the radius covers more of the image;
	 * a scaleFactor of 0.25 turns 1000x800 into 250x200. The result keeps that smaller size, not
	 * the input size. ScriptIntrinsicBlur accepts a radius above 0 and up to 25. The script and
	 * allocations are destroyed here, but the RenderScript context stays the caller's to manage.
	 */
	public static Bitmap blurBitmap(Bitmap bitmap, RenderScript rs, float scaleFactor, float radius){
		Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor), Math.round(bitmap.getHeight() * scaleFactor), false);
		Bitmap outputBitmap = Bitmap.createBitmap(smallBitmap);
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, smallBitmap);
		Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
		theIntrinsic.setRadius(radius);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		// forEach fills only the output allocation; copyTo moves the blurred pixels into
		// outputBitmap before the allocations are destroyed.
		tmpOut.copyTo(outputBitmap);
		theIntrinsic.destroy();
		tmpIn.destroy();
		tmpOut.destroy();
		return outputBitmap;
	}

	/**
	 * width and height arrive in dp and are converted to pixels for the bitmap. Initials come from
	 * the first and last space-separated words only: "Ann Marie Lee" gives "AL", and a single word
	 * gives one letter because its index is both first and last. Text is centered horizontally by
	 * Paint.Align.CENTER and vertically from the text bounds.
	 */
	public static Drawable createInitialsDrawable(Context context, String name, int width, int height, int textColor){
		width = dpToPx(width, context);
		height = dpToPx(height, context);
		// Consecutive or leading spaces give empty words, and the length checks below skip an
		// empty word at the first or last position.
		String[] words=name.split(" ");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		//Text Painter
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		// The size is 20 scaled by display density, plus 0.5 for rounding, and does not depend on
		// the requested width and height.
		paint.setTextSize(20 * context.getResources().getDisplayMetrics().density + 0.5f);
		paint.setColor(textColor);
		paint.setTypeface(ResourcesCompat.getFont(context, R.font.sourceserifpro_regular));
		paint.setAntiAlias(true);
		StringBuilder initials = new StringBuilder();
		// first and last word
		for (int x = 0; x < words.length; x ++){
			if (x == 0 || x == words.length-1){
				if (words[x].length() > 1) {
					// words starting with an emoji or symbol give no initial
					if (words[x].substring(0, 2).matches("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])")){
						// do nothing
					}else{
						initials.append(words[x].charAt(0));
					}

				} else if (words[x].length() > 0) {
					// char 1
					initials.append(words[x].charAt(0));
				}
			}
		}
		Rect textBound = new Rect();
		String initialsString = initials.toString();
		paint.getTextBounds(initialsString, 0, initialsString.length(), textBound);
		// Text bounds lie above the baseline, so exactCenterY is negative; subtracting it moves
		// the baseline down by half the glyph height. For a 100 px tall bitmap and bounds centered
		// at -14, the baseline lands at 64.
		canvas.drawText(initialsString, width/2, ((height /2) - textBound.exactCenterY()), paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Wraps the file in a content URI from the FileProvider named by file_provider_authority;
	 * getUriForFile throws IllegalArgumentException unless the file lies under a path the provider
	 * exposes.
	 */
	public static Uri getFileUri(Context context, File file){
		return FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
	}

	/**
	 * Returns one fixed file name in the external cache directory, so every caller shares a single
	 * temp image and a new write replaces the last. It returns null when external storage is not
	 * mounted. The file itself is not created; only its parent directory is made if missing.
	 */
	public static File getTempImageFile(){
		File file = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File temp = VeriApplication.getAppContext().getExternalCacheDir();
			file = new File(temp, "tempveri.jpg");
			if (!temp.exists()){
				temp.mkdirs();
			}
			LogUtil.logInfo(LOG_TAG, "returning temp image file: " + file.getAbsolutePath() + ", exists?: " + file.exists());

		}else {
			LogUtil.logError(LOG_TAG, "unable to write to external storage, state: " + VeriApplication.getAppContext().getExternalCacheDir());
		}
		return file;
	}

	/**
	 * Draws each character uniformly from 36 digits and uppercase letters, so length 6 gives one
	 * of 36^6 = 2,176,782,336 ids. Length 0 gives an empty string, and a negative length makes the
	 * StringBuilder constructor throw NegativeArraySizeException.
	 */
	public static String generateRandomId(int length){
		Random random = new Random();
		char[] characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			int characterIndex = random.nextInt(characters.length);
			builder.append(characters[characterIndex]);
		}
		return builder.toString();
	}

	/**
	 * Returns only the noun, with a leading space, for appending after a count. The rules apply in
	 * order: both kinds present gives " photos/videos", exactly one photo gives " photo", exactly
	 * one video gives " video", no photos gives " videos", and anything else gives " photos". So
	 * (0, 0) gives " videos" and (3, 0) gives " photos".
	 */
	public static String getMediaCountLabel(int numPhotos, int numVideos) {
		boolean hasPhotos = numPhotos > 0;
		boolean hasVideos = numVideos > 0;
		boolean hasBothVideosAndPhotos = hasPhotos && hasVideos;
		LogUtil.logInfo(LOG_TAG, "found num items to upload: " + (numPhotos + numVideos));
		return hasBothVideosAndPhotos ? " photos/videos" : (numPhotos == 1 ? " photo" : numVideos == 1 ? " video" : numPhotos == 0 ? " videos" : " photos");
	}

	/**
	 * Takes an absolute target in milliseconds and reports only the largest nonzero unit,
	 * truncated: 26.5 hours away gives "1 day", 90 minutes gives "1 hour", and 59 seconds gives
	 * "". A past target makes every unit zero or negative and also returns "".
	 */
	public static String formatTimeRemaining(long timeInMs){
		long remainingMs = timeInMs - System.currentTimeMillis();
		long days = remainingMs / (1000 * 60 * 60 * 24);
		// 86400000 is one day in milliseconds and 3600000 one hour, so hours and minutes are what
		// is left after whole days and hours are removed.
		long hours = (remainingMs - (days * 86400000)) / (1000 * 60 * 60);
		long minutes = (remainingMs - (days * 86400000) - (hours * 3600000)) / (1000 * 60);
		if (days > 0){
			return days + " day" + (days == 1 ? "" : "s");
		}else if (hours > 0){
			return hours + " hour" + (hours == 1 ? "" : "s");
		}else if (minutes > 0){
			return minutes + " minute" + (minutes == 1 ? "" : "s");
		}else{
			return "";
		}
	}

	/**
	 * Builds the avatar key from the user id, with the size as query values; user 42 at 100x100
	 * gives the key "avatar/42.jpg?w=100&h=100". uploadAvatar writes to the same "avatar/<id>.jpg"
	 * key.
	 */
	public static String getAvatarUrl(long userId, int width, int height){
		return storageUrl("veri-avatars", "avatar/" + userId + ".jpg?w=" + width + "&h=" + height);
	}

	/**
	 * Only the non-uploaded form carries size parameters.
	 */
	public static String getVideoUrl(long assetId, int width, int height, String photoName, boolean isUploaded){
		// The key comes from photoName alone: "abc" at 320x240 gives "abc.mp4?w=320&h=240", and
		// once uploaded it gives "abc.m3u8", an HLS playlist.
		if (!isUploaded){
			return storageUrl("veri-images", photoName + ".mp4?w=" + width + "&h=" + height);
		}else {
			return storageUrl("veri-images", photoName + ".m3u8");
		}
	}

	/**
	 * Compact text with D, H and M units. A lower unit is added only while every higher unit shown
	 * is nonzero: 2 days, 3 hours and 5 minutes gives "2D 3H 5M", but 2 days, 0 hours and 5
	 * minutes gives just "2D". Less than a minute, or a negative span, gives "".
	 */
	public static String formatShortDuration(long startInMs, long endInMs){
		long duration = endInMs - startInMs;
		long days = duration / (1000 * 60 * 60 * 24);
		long hours = (duration - (days * 86400000)) / (1000 * 60 * 60);
		long minutes = (duration - (days * 86400000) - (hours * 3600000)) / (1000 * 60);
		if (days > 0){
			String remainingDuration = days + "D";
			if (hours > 0) {
				remainingDuration += " " + hours + "H";
				if (minutes > 0){
					remainingDuration += " " + minutes + "M";
				}
			}
			return remainingDuration;
		}else {
			if (hours > 0){
				String remainingDuration = hours + "H";
				if (minutes > 0){
					remainingDuration += " " + minutes + "M";
				}
				return remainingDuration;
			}else if (minutes > 0){
				return minutes + "M";
			}else{
				return "";
			}
		}
	}

	/**
	 * Resolves photoName plus ".gif" in the same bucket that getImageUrl and getVideoUrl use, with
	 * no size parameters.
	 */
	public static String getGifUrl(long assetId, String photoName){
		return storageUrl("veri-images", photoName + ".gif");
	}

	/**
	 * The requested size is snapped to a fixed tier. Examples: 500x800 gives 414x414, 700x1400
	 * gives 750x1334, and 800x1400 gives 1242x2208.
	 */
	public static String getImageUrl(long assetId, String photoName, int width, int height){
		int imageWidth;
		int imageHeight;
		// Tiers are tested smallest first, and a tier applies when either dimension is below its
		// limit, so the smaller side decides most cases: 300x2000 still gets 250x250.
		if (width < 325 || height < 325){
			imageWidth = 250;
			imageHeight = 250;
		}else if(height < 600 || width < 600){
			imageWidth = 414;
			imageHeight = 414;
		}else if (height < 1334 || width < 750){
			imageWidth = 750;
			imageHeight = 1334;
		}else {
			imageWidth = 1242;
			imageHeight = 2208;
		}
		return storageUrl("veri-images", photoName + ".jpg?w=" + imageWidth + "&h=" + imageHeight);
	}

	/**
	 * Queries the content URI and reads the DATA column of the first row. Returns null when the
	 * query gives no cursor, when there is no row, or when reading the column throws. The cursor
	 * is closed on every path that opened one.
	 */
	private static String getPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		if (cursor.moveToFirst()) {
			try {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return path;
	}

	/**
	 * Writes the stream into DCIM and returns the file path. On Android 10 (Q) and later it
	 * inserts a pending MediaStore row, copies through a file descriptor, then clears IS_PENDING.
	 * Earlier versions copy to a file in the public DCIM directory and insert a row describing it,
	 * including MIME type and duration.
	 */
	public static String saveVideoToGallery(Context context, InputStream inputStream, long dateTaken, String fileName){
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, "Downloaded from Photobook");
		values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
		ContentResolver resolver = context.getContentResolver();
		String videoPath;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
			// IS_PENDING keeps the row hidden from other apps until it is cleared after the copy;
			// the clear runs even when the copy throws, because the catch only logs.
			values.put(MediaStore.Video.Media.IS_PENDING, 1);
			Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			Uri itemUri = resolver.insert(collection, values);

			// The DATA path is read from the new row before any bytes are written; only the path
			// string is needed.
			videoPath = getPathFromUri(context, itemUri);
			try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(itemUri, "w")) {
			    FileDescriptor fd = pfd.getFileDescriptor();
			    copyStreamToDescriptor(inputStream, fd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			values.clear();
			values.put(MediaStore.Video.Media.IS_PENDING, 0);
			resolver.update(itemUri, values, null, null);
		}else{
			File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (!dcimDirectory.exists()){
				dcimDirectory.mkdirs();
			}
			File videoFile = new File(dcimDirectory, fileName);
			copyStreamToFile(inputStream, videoFile);
			videoPath = videoFile.getAbsolutePath();
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Video.Media.DATA, videoPath);
			// getVideoDuration gives microseconds, so dividing by 1000 stores milliseconds in
			// DURATION; a failed probe stores 0.
			values.put(MediaStore.Video.VideoColumns.DURATION, getVideoDuration(videoPath) / 1000);
			resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		// Both branches end here: an UploadRecord for the saved path with assetType 2, marked
		// ignored with a reason string and given a fresh random UUID.
		UploadRecord uploadRecord = new UploadRecord(videoPath, dateTaken);
		uploadRecord.assetType = 2;
		uploadRecord.isIgnored = true;
		uploadRecord.ignoreReason = "Downloaded from Photobook";
		uploadRecord.uuid = UUID.randomUUID().toString();
		PhotoUploadDatabase.getInstance(context).savePhoto(uploadRecord);
		return videoPath;
	}

	/**
	 * Example with mediaKey "abc": a non-video gives "abc_hr.jpg", an unfiltered video gives
	 * "abc.mp4", and a filtered video gives "abc_fl." followed by filteredExtension.
	 */
	public static String getMediaFileName(Asset asset){
		// type 2 is a video
		return asset.type == 2 ? !asset.hiResAvailable ? asset.mediaKey + ".mp4" : asset.mediaKey + "_fl." + asset.filteredExtension : asset.mediaKey + "_hr.jpg";
	}

	/**
	 * Produces plain text: a "VideoTranscoding: " header with the exception's toString, then one
	 * line per stack frame, each ended by the platform line separator. Only the outer exception's
	 * frames are listed; a cause's frames are not.
	 */
	public static String buildTranscodingErrorReport(Exception e) {
		StringBuilder errorReport = new StringBuilder();
		errorReport.append("VideoTranscoding: ").append(e.toString() + System.getProperty("line.separator"));
		for (StackTraceElement stackTraceElement : e.getStackTrace()) {
			errorReport.append(stackTraceElement + System.getProperty("line.separator"));
		}
		return errorReport.toString();
	}

	/**
	 * Formats a millisecond instant as hour, minute, AM/PM marker, full month name and day. The
	 * formatter's own time zone decides the printed fields, so it is set to the same zone; month
	 * names follow the default locale.
	 */
	public static String formatTime(TimeZone timeZone, long timeInMs){
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(timeInMs);
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a MMMM d");
		sdf.setTimeZone(timeZone);
		return sdf.format(cal.getTime());
	}

	/**
	 * Compares year and day-of-year in the given zone. When both instants fall on the same
	 * calendar day only the times are printed; otherwise each side also shows month and day. The
	 * two parts are joined with " and ".
	 */
	public static String formatTimeRange(TimeZone timeZone, long startInMs, long endInMs) {
		Calendar startCal = Calendar.getInstance(timeZone);
		startCal.setTimeInMillis(startInMs);
		Calendar endCal = Calendar.getInstance(timeZone);
		endCal.setTimeInMillis(endInMs);
		int startYear = startCal.get(Calendar.YEAR);
		int startDayOfYear = startCal.get(Calendar.DAY_OF_YEAR);
		int endYear = endCal.get(Calendar.YEAR);
		int endDayOfYear = endCal.get(Calendar.DAY_OF_YEAR);
		boolean sameDay = startYear == endYear && startDayOfYear == endDayOfYear;
		SimpleDateFormat sdf = sameDay ? new SimpleDateFormat("h:mm a") : new SimpleDateFormat("h:mm a MMMM d");
		sdf.setTimeZone(timeZone);
		return sdf.format(startCal.getTime()) + " and " + sdf.format(endCal.getTime());
	}

	/**
	 * Collects key/value pairs from permissions, upload database counts, the account and the event
	 * list. Permission and event checks become strings such as "allowed" or "true", while the
	 * counts, anyEventAdmin and the ids keep their own types. email is added only when non-empty;
	 * phone and the ids are put as they are.
	 */
	public static Map<String, Object> buildUserProperties(Context context, AccountData accountData, List<Event> events){
		boolean hasStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean hasNotificationPermission = NotificationManagerCompat.from(context).areNotificationsEnabled();
		long totalUploadedAssets = PhotoUploadDatabase.getInstance(context).countAllUploaded();
		long assetsPendingUpload = PhotoUploadDatabase.getInstance(context).countAllUploading();
		Map<String, Object> userProperties = new HashMap<>();
		userProperties.put("anyActiveEvent", hasAnyLiveEvent(events) ? "true" : "false");
		userProperties.put("pushNotifications", hasNotificationPermission ? "allowed" : "denied");
		userProperties.put("photoSetting", hasStoragePermission ? "allowed" : "denied");
		userProperties.put("wifiOnlySetting", accountData.wifiOnly ? "on" : "off");
		userProperties.put("eventsAccepted", countAcceptedEvents(events));
		userProperties.put("assetsUploaded", totalUploadedAssets);
		userProperties.put("anyEventAdmin", hasAnyHostedEvent(events));
		userProperties.put("uploadsPending", assetsPendingUpload);
		// Splits on single spaces, so a one-word name fills firstName and lastName with the same
		// word, and an empty name gives [""] and leaves both empty.
		String[] fullName = accountData.name.split(" ");
		userProperties.put("firstName", fullName[0]);
		userProperties.put("lastName", fullName[fullName.length - 1]);
		if (accountData.email != null && !accountData.email.isEmpty()){
			userProperties.put("email", accountData.email);
		}
		userProperties.put("phoneNumber", accountData.phone);
		userProperties.put("tkMemberID", accountData.tkUserId);
		userProperties.put("veriUserID", accountData.id);
		userProperties.put("platform", "android");
		return userProperties;
	}

	/**
	 * Opens the system details page for this app, addressed by a "package:" URI, where permissions
	 * can be changed.
	 */
	public static void openAppSettings(Activity activity) {
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(i);
	}

	/**
	 * Window.setStatusBarColor exists from API 21 (Lollipop), so older devices keep their status
	 * bar unchanged.
	 */
	public static void setStatusBarColor2(Activity activity, int color) {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.setStatusBarColor(color);
		}
	}

	/**
	 * Loads events asynchronously and builds the support email in the callback, so nothing is sent
	 * until EventsRepository answers. The subject reflects the most urgent event, checked in this
	 * order: live, upcoming within two days, any upcoming, any ended, and otherwise a plain
	 * subject. The body carries app and API version, user id, and the chosen event's id, code and
	 * host flag.
	 */
	public static void sendFeedbackEmail(final Context context, final long userId) {
		EventsRepository.getInstance().queryEvents(new EventListCallback() {
			@Override
			public void onEventsLoaded(List<Event> events) {
				boolean hasMultipleEvents = events.size() > 1;
				Event relevantEvent = null;
				String emailSubject = null;

				// check for happening event
				for (Event event : events) {
					if (AppUtils.isLive(event)) {
						relevantEvent = event;
						emailSubject = "The Guest Feedback - LIVE EVENT - URGENT";
						break;
					}
				}

				// check for high priority upcoming
				if (relevantEvent == null) {
					for (Event event : events) {
						// startTime is converted to ms and compared with now plus 2 * 86,400,000
						// ms, which keeps events starting within 48 hours; isUpcoming already
						// ensures the start is after now.
						if(isUpcoming(event) && event.startTime * 1000 < System.currentTimeMillis() + 2 * (1000 * 60 * 60 * 24)){
							relevantEvent = event;
							emailSubject = "The Guest Feedback - UPCOMING EVENT - URGENT";
							break;
						}
					}
				}

				// check for any upcoming
				if (relevantEvent == null) {
					for (Event event : events) {
						if(isUpcoming(event)){
							relevantEvent = event;
							emailSubject = "The Guest Feedback - UPCOMING EVENT";
							break;
						}
					}
				}

				// check for any ended
				if (relevantEvent == null) {
					for (Event event : events) {
						if(hasEnded(event)){
							relevantEvent = event;
							// Unlike the other subjects, this one embeds the event id.
							emailSubject = "The Guest Feedback - [" + event.id + "]";
							break;
						}
					}
				}

				if (relevantEvent == null) {
					emailSubject = "The Guest Feedback";
				}

				String versionName = getAppVersionName(context);
				int androidVersion = Build.VERSION.SDK_INT;
				StringBuilder emailBody = new StringBuilder();
				emailBody.append("\n\n");
				emailBody.append("App Version: " + versionName + "\n");
				emailBody.append("Android Api Version: " + androidVersion + "\n");
				emailBody.append("User ID: " + userId + "\n");
				emailBody.append("Event ID: " + (relevantEvent == null ? "" : relevantEvent.id) + "\n");
				emailBody.append("Event Code: " + (relevantEvent == null ? "" : relevantEvent.hash) + "\n");
				emailBody.append("Event Host: " + (relevantEvent == null ? "" : relevantEvent.isManager()) + "\n");
				emailBody.append("Multiple Events: " + hasMultipleEvents + "\n");
				// ACTION_SEND_MULTIPLE with a list in EXTRA_STREAM allows several attachments, and
				// the message/rfc822 type limits the chooser to mail-capable apps.
				Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				i.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
				ArrayList<Uri> emailAttachments = new ArrayList<>();
				String authority = context.getString(R.string.file_provider_authority);
				File currentLogFile = new File(FileLogger.getLogPath());
				// Log files are attached only when they exist, but the database dump is always
				// attached, so dumpDatabaseToFile must return a file under a FileProvider path.
				if (currentLogFile.exists()) {
					emailAttachments.add(FileProvider.getUriForFile(context, authority, currentLogFile));
				}
				File prevLogFile = new File(FileLogger.getPrevLogPath());
				if (prevLogFile.exists()) {
					emailAttachments.add(FileProvider.getUriForFile(context, authority, prevLogFile));
				}
				File dbFile = PhotoUploadDatabase.getInstance(context).dumpDatabaseToFile(context);
				emailAttachments.add(FileProvider.getUriForFile(context, authority, dbFile));
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailAttachments);
				// Lets the receiving app read the content URIs passed in EXTRA_STREAM.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(i);
			}
		});
	}

	/**
	 * Loads the avatar into the view with a default placeholder; widthDp and heightDp go into the
	 * URL as given, not converted to pixels. A nonzero version appends "&x=<version>", so a
	 * changed avatar gets a new URL and skips cached copies of the old one; version 0 keeps the
	 * plain URL.
	 */
	public static void loadAvatar(final Context context, final long userId, final ImageView imageView, int widthDp, int heightDp, final long version){
		final String avatarUrl = getAvatarUrl(userId, widthDp, heightDp);
		String urlWithVersionInvalidator = version != 0 ? avatarUrl + "&x=" + version : avatarUrl;

		Picasso.with(context).load(urlWithVersionInvalidator).placeholder(R.drawable.default_avatar).fit().centerCrop().noFade().into(imageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {
				// picasso failed, resort to file
				LogUtil.logInfo("Utils", "error loading bitmap with picasso, resorting to file");
				// After a 500 ms delay the view shows the locally saved avatar. When that file is
				// absent, decodeFile returns null and the view's image is cleared.
				imageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = loadSavedAvatar(context);
						imageView.setImageBitmap(bitmap);
					}
				}, 500);
			}
		});
	}

	/**
	 * Convenience overload that asks for a 100x100 avatar.
	 */
	public static void loadAvatar(final Context context, final long userId, final ImageView imageView, final long version){
		loadAvatar(context, userId, imageView, 100, 100, version);
	}

	/**
	 * Requests a square event image at the application's thumbnail size, which getImageUrl snaps
	 * to its tiers; label serves as the photo name, and the loaded bitmap goes to the caller's
	 * Target.
	 */
	public static void loadEventImage(final Context context, final long eventId, final String label, final Target target){
		int thumbnailSize = VeriApplication.thumbnailSize;
		String eventPhotoUrl = getImageUrl(eventId, label, thumbnailSize, thumbnailSize);
		Picasso.with(context).load(eventPhotoUrl).into(target);
	}

	/**
	 * Wraps one event in a list so scheduleShareAlarms applies its rules to it alone. The alarm
	 * PendingIntent is the same every time, so the alarm computed from this one event replaces any
	 * alarm set earlier from a full list.
	 */
	public static void scheduleShareSession(Context context, Event event, AppSettings appSettings){
		List<Event> singleEvent = new ArrayList<>();
		singleEvent.add(event);
		scheduleShareAlarms(context, singleEvent, appSettings);
	}

	/**
	 * Parses the string as given and starts a VIEW activity; startActivity throws
	 * ActivityNotFoundException when no app can open it.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Sets one wake-up alarm for the next event start or end, reconciles stored share sessions
	 * with each event's state, and finally asks AutoSharingService to start if needed. Ended
	 * events get their active session's stop time set to the event end. Accepted upcoming events
	 * get sessions covering the event times. Accepted live events have an over-long session
	 * trimmed and, on first sight only, get a session from now to the end.
	 */
	public static void scheduleShareAlarms(Context context, final List<Event> events, AppSettings appSettings){
		long nextEventEndTime = getNextEventTime(events);
		if (nextEventEndTime > 0){
			LogUtil.logInfo(LOG_TAG, "installing next alarm at " + new Date(nextEventEndTime));
			Intent intent = new Intent(context, EventStartOrEndAlarm.class);
			// Request code 0 and an identical intent yield the same PendingIntent on every call;
			// with FLAG_UPDATE_CURRENT it is reused, and set() with an equal PendingIntent
			// replaces the earlier alarm, so only one such alarm is pending.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires on wall-clock time even while the device sleeps. The 5 second
			// margin lets the alarm run after the boundary, so checks such as hasEnded, which use
			// a strict comparison, already see it passed.
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextEventEndTime + 5000, alarmPendingIntent);
		}
		for(Event event : events){
			if (hasEnded(event)){
				ShareSession existingShareSession = PhotoUploadDatabase.getInstance(context).getActiveShareSession(event.id);
				if (existingShareSession != null) {
					LogUtil.logInfo(LOG_TAG, "current share session found for past event, updating... event id: " + event.id);
					// Events hold seconds and share sessions hold milliseconds, hence the
					// multiplication by 1000.
					existingShareSession.stopTime = event.endTime * 1000;
					PhotoUploadDatabase.getInstance(context).saveShareSession(existingShareSession);
				}
			}else if(isUpcoming(event)){
				// status 1: accepted
				if (event.accepted == 1) {
					// With no stored session, the first-session flag decides: if it was never set,
					// it is set now and a session is created below; if it was already set, the
					// event is skipped, so a session that was once created and later removed is
					// not recreated.
					if (!PhotoUploadDatabase.getInstance(context).hasShareSession(event)) {
						LogUtil.logInfo(LOG_TAG, "no share session scheduled for event: " + event.hash);
						boolean hasShownFirstShareSessionFlow = appSettings.isFirstShareSessionSet(event.id);
						if (!hasShownFirstShareSessionFlow) {
							LogUtil.logInfo(LOG_TAG, "setting intial share session");
							appSettings.setFirstShareSessionSet(event.id);
						} else {
							continue;
						}
					} else {
						LogUtil.logInfo(LOG_TAG, "resetting share session for future event in case times have changed: " + event.hash);
						// Stored sessions for an upcoming event are deleted and rebuilt from the
						// current times, so changed start or end times take effect.
						PhotoUploadDatabase.getInstance(context).deleteShareSessions(event.id);
					}
					// The new session spans the event's start and end, converted to milliseconds.
					PhotoUploadDatabase.getInstance(context).startSharing(event.id, event.startTime * 1000, event.endTime * 1000);
				}
			}else if(isLive(event)){
				if (event.accepted == 1) {
					ShareSession existingShareSession = PhotoUploadDatabase.getInstance(context).getActiveShareSession(event.id);
					if (existingShareSession != null) {
						// Only a session that runs past the event end is trimmed; one ending
						// earlier is left unchanged.
						if (existingShareSession.stopTime > event.endTime * 1000) {
							LogUtil.logInfo(LOG_TAG, "current share session is out of sync with event end time! Resetting for event: " + event.id);
							existingShareSession.stopTime = event.endTime * 1000;
							PhotoUploadDatabase.getInstance(context).saveShareSession(existingShareSession);
						}
					}
					// For a live event a session is started at most once, the first time the event
					// is seen here, and only when none exists; it begins now rather than at the
					// event start.
					boolean hasShownFirstShareSessionFlow = appSettings.isFirstShareSessionSet(event.id);
					if (!hasShownFirstShareSessionFlow) {
						appSettings.setFirstShareSessionSet(event.id);
						boolean hasShareSession = PhotoUploadDatabase.getInstance(context).hasShareSession(event);
						if (!hasShareSession) {
							LogUtil.logInfo(LOG_TAG, "setting initial share session");
							PhotoUploadDatabase.getInstance(context).startSharing(event.id, System.currentTimeMillis(), event.endTime * 1000);
						}
					}
				}
			}
		}
		// Runs after every event is processed, so the service starts against the updated sessions.
		AutoSharingService.startIfNeeded(context);
	}

	/**
	 * Uploads the file under the key "<eventId>.jpg" on the thread pool executor. The caller's
	 * callback runs in onPostExecute on the main thread after doInBackground returns, and it fires
	 * whether the upload succeeded or failed, because the upload callbacks here only log.
	 */
	public static void uploadEventPhoto(final CloudStorage storage, final File file, final long eventId, final Callback callback){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {

				final String key = eventId + ".jpg";

				storage.upload(key, file, 4, new CloudStorage.UploadCallback() {
					@Override
					public void onSuccess() {
						LogUtil.logInfo("Utils", "successfully uploaded event photo to s3 - key: " + key + ", file: " + file.getAbsolutePath());
					}

					@Override
					public void onError(String errorMessage) {
						LogUtil.logError("Utils", "exception uploading event photo: " + errorMessage);
					}

					@Override
					public void onRetry() {

					}
				});

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if(callback != null) {
					callback.onResult();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Uploads to "avatar/<userId>.jpg", the key getAvatarUrl reads. Afterwards, on the main
	 * thread, refreshGallery deletes the shared temp image and rescans the external cache
	 * directory, again whatever the upload outcome.
	 */
	public static void uploadAvatar(final File photoFile, final Context context, final CloudStorage storage, final long userId) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {

				final String key = "avatar/" + userId + ".jpg";

				storage.upload(key, photoFile, 3, new CloudStorage.UploadCallback() {
					@Override
					public void onSuccess() {
						LogUtil.logInfo("Utils", "successfully uploaded avatar to s3 - key: " + key + ", file: " + photoFile.getAbsolutePath());
					}

					@Override
					public void onError(String errorMessage) {
						LogUtil.logError("Utils", "exception uploading avatar: " + errorMessage);
					}

					@Override
					public void onRetry() {

					}
				});

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				refreshGallery(context);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies in 1 KB chunks until read reports end of stream. The caller's input stream is closed
	 * here too, so it cannot be reused afterwards.
	 */
	public static void copyStreamToFile(InputStream in, File dst) {
		int len;
		// input is the same object as in, so the resource block closes the caller's stream even
		// when the copy fails.
		try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			LogUtil.logInfo(LOG_TAG, "excpetion copying input stream to file: " + e);
			e.printStackTrace();
			// A partial file is not kept, so callers that check exists() see the failure.
			dst.delete();
		}
	}

	/**
	 * Same chunked copy into an open descriptor. The output stream is closed by the resource
	 * block, but the input is closed only when the copy completes; on an exception it stays open,
	 * and nothing is deleted because the descriptor's target belongs to the caller.
	 */
	public static void copyStreamToDescriptor(InputStream in, FileDescriptor dst) {
		try (OutputStream out = new FileOutputStream(dst)){
			int len;
			byte[] buf = new byte[1024];
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
		} catch (Exception e) {
			LogUtil.logInfo(LOG_TAG, "Exception copying input stream to file: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Bounds are inclusive, so the poles (±90) and the antimeridian (±180) pass; NaN fails every
	 * comparison and is rejected.
	 */
	public static boolean isValidCoordinate(float latitude, float longitude){
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
	}

	/**
	 * Deletes depth-first, because File.delete() removes only empty directories. It stops at the
	 * first child that cannot be deleted and returns false, leaving the remaining entries. A plain
	 * file skips the loop and is deleted directly.
	 */
	public static boolean deleteRecursively(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return file.delete();
	}

	/**
	 * Times are in seconds, so dividing by 3600 gives whole hours, truncated: a 90 minute event
	 * gives 1.
	 */
	public static int getEventDurationHours(Event event){
		return (int)((event.endTime - event.startTime) / 3600);
	}

	/**
	 * Offers a chooser of image pickers, with camera capture added as an extra initial option. The
	 * camera writes its full-size result to photoFile through a FileProvider URI, so the file must
	 * lie under a provider path; a picked image arrives as the result's data URI instead.
	 */
	public static Intent createImagePickerIntent(Context context, File photoFile){
		Intent photoPickIntent = new Intent(Intent.ACTION_PICK);
		photoPickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		Uri photoUri = AppUtils.getFileUri(context, photoFile);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		Intent chooserIntent = Intent.createChooser(photoPickIntent, "Select or take a picture");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {takePictureIntent});
		return chooserIntent;
	}

	/**
	 * Crops to the centered square, paints a filled circle on a new ARGB bitmap, then draws the
	 * square with SRC_IN so only pixels inside the circle remain and the corners stay transparent.
	 * The radius is half the side, for example 50 for a 100x100 crop.
	 */
	public static Bitmap cropToCircle(Bitmap source){
		Bitmap crop = cropToSquare(source);
		Bitmap output = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, crop.getWidth(), crop.getHeight());
		paint.setAntiAlias(true);
		// Starts from fully transparent pixels, so everything outside the circle has zero alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(crop.getWidth() / 2, crop.getHeight() / 2, crop.getWidth() / 2, paint);
		// With SRC_IN the next bitmap is kept only where the destination already has alpha, which
		// is the circle; the circle's own color does not reach the output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(crop, rect, rect, paint);
		return output;
	}

	/**
	 * Null in gives null out; otherwise the web details page for that package.
	 */
	private static Uri buildPlayStoreUri(String targetPackage) {
		if (targetPackage == null) {
			return null;
		}
		return Uri.parse("https://play.google.com/store/apps/details?id=" + targetPackage);
	}

	/**
	 * Scans the installed applications for an exact package-name match. On Android 11 and later
	 * the returned list is limited by package visibility, so an installed package may not appear
	 * in it.
	 */
	private static boolean isPackageInstalled(Context context, String packageName) {
		List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static String getAppName(){
		return "Photobook";
	}

	/**
	 * Same splitting and cut-off rules as formatShortDuration, with unit words and commas: 2 days,
	 * 3 hours and 30 minutes gives "2 days, 3 hours, 30 minutes". A zero hours value drops the
	 * minutes after a day count.
	 */
	public static String formatLongDuration(long startInMs, long endInMs){
		long duration = endInMs - startInMs;
		long days = duration / (1000 * 60 * 60 * 24);
		long hours = (duration - (days * 86400000)) / (1000 * 60 * 60);
		long minutes = (duration - (days * 86400000) - (hours * 3600000)) / (1000 * 60);
		if (days > 0){
			String remainingDuration = days + " days";
			if (hours > 0) {
				remainingDuration += ", " + hours + " hours";
				if (minutes > 0){
					remainingDuration += ", " + minutes + " minutes";
				}
			}
			return remainingDuration;
		}else {
			if (hours > 0){
				String remainingDuration = hours + " hours";
				if (minutes > 0){
					remainingDuration += ", " + minutes + " minutes";
				}
				return remainingDuration;
			}else if (minutes > 0){
				return minutes + " minutes";
			}else{
				return "";
			}
		}
	}

	/**
	 * Image counterpart of saveVideoToGallery. On Q and later the stream is decoded and re-encoded
	 * as JPEG at quality 100 into a new MediaStore row. Earlier versions copy the bytes unchanged
	 * into the public DCIM directory and insert a row carrying the EXIF orientation. Both branches
	 * end by recording the path as an ignored image, asset type 1.
	 */
	@SuppressWarnings("deprecation")
	public static String saveImageToGallery(Context context, InputStream inputStream, long dateTaken, String fileName){
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Downloaded from Photobook");
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		ContentResolver resolver = context.getContentResolver();
		String imagePath;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
			Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			Uri itemUri = resolver.insert(collection, values);
			// No IS_PENDING flag is set on this branch. When decodeStream returns null for data it
			// cannot decode, nothing is written and the row stays empty.
			try (OutputStream out = resolver.openOutputStream(itemUri)) {
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The path is read after the write, from the row's DATA column.
			imagePath = getPathFromUri(context, itemUri);
		}else{
			File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (!dcimDirectory.exists()){
				dcimDirectory.mkdirs();
			}
			File imageFile = new File(dcimDirectory, fileName);
			copyStreamToFile(inputStream, imageFile);
			imagePath = imageFile.getAbsolutePath();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
			values.put(MediaStore.Images.Media.DATA, imagePath);
			// EXIF orientation codes become degrees for the ORIENTATION column; normal, unknown
			// and mirrored codes all map to 0.
			try {
				ExifInterface exifInterface = new ExifInterface(imagePath);
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				int realOrientation = 0;
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						realOrientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						realOrientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						realOrientation = 270;
						break;
				}
				values.put(MediaStore.Images.ImageColumns.ORIENTATION, realOrientation);
			} catch (IOException e) {
				e.printStackTrace();
			}
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		UploadRecord uploadRecord = new UploadRecord(imagePath, dateTaken);
		uploadRecord.assetType = 1;
		uploadRecord.isIgnored = true;
		uploadRecord.ignoreReason = "Downloaded from Photobook";
		uploadRecord.uuid = UUID.randomUUID().toString();
		PhotoUploadDatabase.getInstance(context).savePhoto(uploadRecord);
		return imagePath;
	}

	/**
	 * Takes seconds, not milliseconds, and prints the full month name, day and four-digit year in
	 * the given zone.
	 */
	public static String formatDate(TimeZone timeZone, long secondsSinceEpoch){
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(secondsSinceEpoch * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
		sdf.setTimeZone(timeZone);
		return sdf.format(cal.getTime());
	}

	/**
	 * Only the end time is formatted. The start time only picks the pattern: a different year adds
	 * ", yyyy", and an equal month and day of month drops the date.
	 */
	public static String formatDateTimeRange(TimeZone timeZone, long secondsSinceEpochStart, long secondsSinceEpochEnd){
		Calendar firstCal = Calendar.getInstance(timeZone);
		firstCal.setTimeInMillis(secondsSinceEpochStart * 1000);
		Calendar secondCal = Calendar.getInstance(timeZone);
		secondCal.setTimeInMillis(secondsSinceEpochEnd * 1000);
		int firstDay = firstCal.get(Calendar.DAY_OF_MONTH);
		int secondDay = secondCal.get(Calendar.DAY_OF_MONTH);
		int firstYear = firstCal.get(Calendar.YEAR);
		int secondYear = secondCal.get(Calendar.YEAR);
		// The no-argument constructor starts with the locale's default pattern, which applyPattern
		// replaces below.
		SimpleDateFormat sdf = new SimpleDateFormat();
		String pattern = "h:mm a MMMM d";
		if (secondYear != firstYear){
			pattern += ", yyyy";
		}else if (secondDay == firstDay && secondCal.get(Calendar.MONTH) == firstCal.get(Calendar.MONTH)){
			pattern = "h:mm a";
		}
		sdf.applyPattern(pattern);
		sdf.setTimeZone(timeZone);
		return sdf.format(secondCal.getTime());
	}

	/**
	 * Deletes the shared temp image if present, then asks the media scanner to scan the external
	 * cache directory path; results are only logged. getExternalCacheDir() is dereferenced
	 * directly, so external storage must be available when this runs.
	 */
	public static void refreshGallery(Context context){
		File tempFile = getTempImageFile();
		if(tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
		MediaScannerConnection.scanFile(context, new String[] { VeriApplication.getAppContext().getExternalCacheDir().toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, android.net.Uri uri) {
				Log.e("ExternalStorage", "Scanned " + path + ":");
				Log.e("ExternalStorage", "-> uri=" + uri);
			}
		});
	}

	/**
	 * Returns true at the first event whose isManager() holds; an empty list gives false.
	 */
	public static boolean hasAnyHostedEvent(List<Event> events){
		for (Event event : events){
			if (event.isManager()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the large memory class only when the manifest enables largeHeap, then converts
	 * megabytes to bytes: a memory class of 256 gives 268,435,456.
	 */
	public static int getMemoryClassBytes(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int flags = context.getApplicationInfo().flags;
		// The compound assignment only masks the local copy of the flags; the result tests whether
		// the largeHeap bit is set.
		boolean feature = (flags &= ApplicationInfo.FLAG_LARGE_HEAP) != 0;
		int memClass = am.getMemoryClass();
		int mem = feature ? am.getLargeMemoryClass() : memClass;
		return mem * 1024 * 1024;
	}

	/**
	 * Lenient mode makes the parser accept input that strict parsing rejects, such as unquoted
	 * names or single-quoted strings.
	 */
	public static Gson createGson(){
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setLenient();
		return gsonBuilder.create();
	}

	/**
	 * Always requests 400x400 from the events bucket; updatedAtInMs is appended as x, so a changed
	 * event image gets a new URL instead of a cached one.
	 */
	public static String getEventImageUrl(long eventId, long updatedAtInMs){
		return storageUrl("veri-events", eventId + ".jpg?w=400&h=400&x=" + updatedAtInMs);
	}

	/**
	 * Takes seconds and gives two forms: for a moment on today's date in the given zone, "at "
	 * followed by the time; otherwise the full date, a literal "at", and the time. A zone
	 * abbreviation is appended only when the zone differs from the device default.
	 */
	public static String formatTimeWithZone(TimeZone timeZone, long secondsSinceEpoch) {
		Calendar dateCal = Calendar.getInstance(timeZone);
		dateCal.setTimeInMillis(secondsSinceEpoch * 1000);
		Calendar todayCal = Calendar.getInstance(timeZone);
		todayCal.setTimeInMillis(System.currentTimeMillis());
		boolean isDefaultZone = timeZone.equals(TimeZone.getDefault());
		String timeZonePattern = isDefaultZone ? "" : " z";
		String pattern;
		String prefix = "";
		SimpleDateFormat sdf;
		if (todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
			pattern = "h:mm a" + timeZonePattern;
			sdf = new SimpleDateFormat(pattern);
			sdf.setTimeZone(timeZone);
			prefix = "at ";
		} else {
			pattern = "MMMM d, yyyy 'at' h:mm a" + timeZonePattern;
			sdf = new SimpleDateFormat(pattern);
			sdf.setTimeZone(timeZone);
		}
		return prefix + sdf.format(dateCal.getTime());
	}

	/**
	 * Drops repeated parts of the range, with times in seconds. Same day gives one full date; same
	 * month gives month and start day, a dash, then end day and year; same year gives both
	 * month-days with the year once at the end; different years give two full dates joined by " -
	 * ".
	 */
	public static String formatDateRangeShort(TimeZone timeZone, long secondsSinceEpochStart, long secondsSinceEpochEnd){
		Calendar startCal = Calendar.getInstance(timeZone);
		startCal.setTimeInMillis(secondsSinceEpochStart * 1000);
		Calendar endCal = Calendar.getInstance(timeZone);
		endCal.setTimeInMillis(secondsSinceEpochEnd * 1000);

		int firstMonth = startCal.get(Calendar.MONTH);
		int secondMonth = endCal.get(Calendar.MONTH);
		int firstDay = startCal.get(Calendar.DAY_OF_MONTH);
		int secondDay = endCal.get(Calendar.DAY_OF_MONTH);
		int firstYear = startCal.get(Calendar.YEAR);
		int secondYear = endCal.get(Calendar.YEAR);
		if (secondYear == firstYear){
			if (secondMonth == firstMonth){
				if (secondDay == firstDay){
					SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
					sdf.setTimeZone(timeZone);
					return sdf.format(startCal.getTime());
				}
				// The dash and spaces are not pattern letters, so SimpleDateFormat prints them
				// literally.
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM d - ");
				sdf.setTimeZone(timeZone);
				SimpleDateFormat sdf2 = new SimpleDateFormat("d, yyyy");
				sdf2.setTimeZone(timeZone);
				return sdf.format(startCal.getTime()) + sdf2.format(endCal.getTime());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM d - ");
			sdf.setTimeZone(timeZone);
			SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM d, yyyy");
			sdf2.setTimeZone(timeZone);

			return sdf.format(startCal.getTime()) + sdf2.format(endCal.getTime());
		}else {
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
			sdf.setTimeZone(timeZone);
			return sdf.format(startCal.getTime()) + " - " + sdf.format(endCal.getTime());
		}
	}

	/**
	 * Grants a 6 hour grace period after the end time.
	 */
	public static boolean hasEventEnded(Event event){
		// Six hours is 21,600,000 ms, added to the end time converted from seconds. The comparison
		// is strict, so at exactly end plus six hours the event has not yet ended.
		long bufferMs = 1000 * 60 * 60 * 6;
		long endTimeWithBuffer = (event.endTime * 1000) + bufferMs;
		return endTimeWithBuffer < System.currentTimeMillis();
	}

	/**
	 * Returns true at the first live event; an empty list gives false.
	 */
	public static boolean hasAnyLiveEvent(List<Event> events){
		for (Event event : events){
			if (isLive(event)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an accepted value of exactly 1 is counted; every other value is skipped.
	 */
	public static int countAcceptedEvents(List<Event> events){
		int accepted = 0;
		for (Event event : events){
			// status 1: accepted
			if (event.accepted == 1){
				accepted++;
			}
		}
		return accepted;
	}

	/**
	 * Reads the default display's size in pixels. Display.getSize leaves out system decorations
	 * such as the navigation bar, so the height can be smaller than the physical screen.
	 */
	public static AspectRatio getScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenHeight = size.y;
		int screenWidth = size.x;

		return new AspectRatio(screenWidth, screenHeight);
	}

	/**
	 * Clock time only, from seconds, with the zone abbreviation appended when the zone is not the
	 * device default, as formatTimeWithZone does.
	 */
	public static String formatTimeOfDay(TimeZone timeZone, long secondsSinceEpoch){
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(secondsSinceEpoch * 1000);
		boolean isDefaultZone = timeZone.equals(TimeZone.getDefault());
		String timeZonePattern = isDefaultZone ? "" : " z";
		String pattern = "h:mm a" + timeZonePattern;
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(timeZone);
		return sdf.format(cal.getTime());
	}

	/**
	 * Compares in seconds against a 4 hour threshold of 14,400 s. An ended event gives a negative
	 * gap and also counts as ending soon, as does an event not yet started whose end is within 4
	 * hours.
	 */
	public static boolean isEndingSoon(Event event){
		long hour = 60 * 60;
		long endingWithinThreshold = hour * 4;
		long now = System.currentTimeMillis() / 1000;
		return event.endTime - now < endingWithinThreshold;
	}


	/**
	 * Under 24 hours it gives whole hours ("3h ago") or, below one hour, whole minutes ("45m
	 * ago"). Older times show abbreviated month, day and time in the given zone, or month, day and
	 * year when the year differs from the current one. A timestamp 5 minutes in the future prints
	 * "-5m ago".
	 */
	public static String formatRelativeTime(TimeZone timeZone, long timeInMs) {
		long timeInMinutes = (System.currentTimeMillis() - timeInMs) / 1000 / 60;
		long timeInHours = timeInMinutes / 60;
		if (timeInHours < 24){
			return timeInHours > 0 ? timeInHours + "h ago" : timeInMinutes + "m ago";
		}else{
			Calendar todayCal = Calendar.getInstance(timeZone);
			todayCal.setTimeInMillis(System.currentTimeMillis());
			Calendar dateCal = Calendar.getInstance(timeZone);
			dateCal.setTimeInMillis(timeInMs);
			SimpleDateFormat sdf;
			if (todayCal.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR)) {
				String pattern = "MMM d, yyyy";
				sdf = new SimpleDateFormat(pattern);
				sdf.setTimeZone(timeZone);
			} else {
				boolean isDefaultZone = timeZone.equals(TimeZone.getDefault());
				String timeZonePattern = isDefaultZone ? "" : " z";
				String pattern = "MMM d h:mm a" + timeZonePattern;
				sdf = new SimpleDateFormat(pattern);
				sdf.setTimeZone(timeZone);
			}
			return sdf.format(dateCal.getTime());
		}
	}

	/**
	 * Strict comparison after converting seconds to ms, so at the exact start millisecond this is
	 * still false.
	 */
	public static boolean hasStarted(Event event){
		return event.startTime * 1000 < System.currentTimeMillis();
	}

	/**
	 * No grace period, unlike hasEventEnded; true only strictly after the end instant.
	 */
	public static boolean hasEnded(Event event){
		return event.endTime * 1000 < System.currentTimeMillis();
	}

	/**
	 * Tries the store app's market: scheme first, and falls back to the web page when no activity
	 * handles it.
	 */
	public static void openPlayStore(Context context){
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evlarix.veri")));
		}catch (android.content.ActivityNotFoundException anfe){
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evlarix.veri")));
		}
	}

	/**
	 * Together with isLive and hasEnded this splits time into upcoming, live and ended. Exactly at
	 * the start instant neither isUpcoming nor isLive holds, and exactly at the end neither isLive
	 * nor hasEnded does, so scheduleShareAlarms leaves such an event alone.
	 */
	public static boolean isUpcoming(Event event){
		return event.startTime * 1000 > System.currentTimeMillis();
	}

	/**
	 * Decodes my_avatar.jpg from the app's private files directory; decodeFile returns null when
	 * the file is absent or cannot be decoded.
	 */
	public static Bitmap loadSavedAvatar(Context context){
		File imgFile = new  File(context.getFilesDir(), "my_avatar.jpg");
		LogUtil.logInfo("utils", "loading avatar from file: " + imgFile.getAbsolutePath());
		String filePath = imgFile.getAbsolutePath();
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return bitmap;
	}

	public static boolean isLive(Event event){
		return event.startTime * 1000 < System.currentTimeMillis() && event.endTime * 1000 > System.currentTimeMillis();
	}

	/**
	 * True only when a Wi-Fi network exists and reports connected, whether or not it is the active
	 * default network.
	 */
	public static boolean isWifiConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetwork != null && wifiNetwork.isConnected();
	}

	/**
	 * The complement of hasEnded except at the exact end instant, where both return false.
	 */
	public static boolean isNotYetEnded(Event event){
		return event.endTime * 1000 > System.currentTimeMillis();
	}

	/**
	 * Looks only at the active default network; with no active network the result is false.
	 */
	public static boolean isNetworkConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Opens the fixed feedback form address through openUrl.
	 */
	public static void openFeedbackForm(Context context){
		String url = "https://feedback.example/to/FORM_ID";
		openUrl(context, url);
	}

	/**
	 * Measures the internal cache directory and, above 100,000,000 bytes (decimal 100 MB), deletes
	 * it recursively, including the cache directory itself. Exceptions thrown while deleting are
	 * swallowed.
	 */
	public static void trimCache(Context context) {
		long cacheSize = getDirectorySize(context, context.getCacheDir(), 0);
		LogUtil.logInfo(LOG_TAG, "cache size: " + cacheSize);
		long oneHundredMb = 100000000;

		if (cacheSize > oneHundredMb) {
			LogUtil.logInfo("Utils", "trimming cache, over 100 MB... (" + cacheSize + ")");
			try {
				File dir = context.getCacheDir();
				if (dir != null && dir.isDirectory()) {
					deleteRecursively(dir);
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Ended events read oldest first, like an album; live and upcoming ones show the newest first.
	 */
	public static boolean shouldSortAscending(Event event) {
		return hasEnded(event);
	}

	/**
	 * Images and videos are shown from the app's object storage.
	 */
	private static String storageUrl(String bucket, String key) {
		// Resolves a bucket and key through the storage component of the application object, so
		// the app context must be the VeriApplication instance. Every media URL builder in this
		// class goes through here.
		return ((VeriApplication) VeriApplication.getAppContext()).getComponents().getStorage().getUrl(bucket, key);
	}
}
