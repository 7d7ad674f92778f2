/*
 * Finds device photos and videos whose date taken falls inside a time window, filters out unwanted
 * ones and records them in PhotoUploadDatabase for upload. Media is read from the MediaStore image
 * and video tables through queryImages and queryVideos. scanTimes registers each unseen URL
 * through registerPhoto and applyIgnoreRules, and re-queues known URLs for a new event id.
 * countMedia runs the same checks but writes nothing, and the getters return filtered record
 * lists. Ignored items are still saved, so a later scan finds them in the store and skips them.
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

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.model.ShareSession;
import com.evlarix.veri.photosfeed.IndexRange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class PhotoScanner {

	Context context;
	AppSettings settings;

	final String logTag = "tango";

	NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Set to the app's own name; isAllowedFolder rejects any path that has a folder with this
	 * name.
	 */
	final String excludedFolder;

	PhotoUploadDatabase store;

	public PhotoScanner(Context ctx){
		this.excludedFolder = AppUtils.getAppName();
		context = ctx;
		settings = ((VeriApplication) ctx.getApplicationContext()).getComponents().getUserRepo();
		store = PhotoUploadDatabase.getInstance(ctx);
	}

	/**
	 * Returns 0 when the duration can't be read. A null duration string makes Long.parseLong throw
	 * NumberFormatException, which the IllegalArgumentException catch handles. A 0 result makes
	 * applyIgnoreRules ignore the video.
	 */
	private long getVideoDuration(String url){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		File file = new File(url);
		long videoDurationMillis = 0;
		try{
			retriever.setDataSource(context, Uri.fromFile(file));
			String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			videoDurationMillis = Long.parseLong(timeString);
		} catch(IllegalArgumentException e){
			VeriLog.logError("tango", "error getting video duration: "+e);
		} catch(RuntimeException e){
			VeriLog.logError("tango", "runtime exception retrieving data source: "+e);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				VeriLog.logError("tango", "error releasing retriever: "+e);
			}
		}
		return videoDurationMillis;
	}

	/**
	 * Both bounds are exclusive, and rows are sorted ascending by date taken. The returned cursor
	 * may be null, and the caller must close it.
	 */
	private Cursor queryImages(long start, long end){
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] imageProjection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
		String dateRestriction = MediaStore.Images.ImageColumns.DATE_TAKEN + " >? AND " + MediaStore.Images.ImageColumns.DATE_TAKEN + " <?";

		String dateRestrictionStart = Long.toString(start);
		String dateRestrictionEnd = Long.toString(end);

		String[] dateRestrictionParameters = new String[] {dateRestrictionStart, dateRestrictionEnd};

		ContentResolver cr = context.getContentResolver();
		return cr.query(imageUri, imageProjection, dateRestriction, dateRestrictionParameters, MediaStore.Images.ImageColumns.DATE_TAKEN);
	}

	/**
	 * Every scanned record is saved, ignored or not, so that later scans recognise its URL. Only
	 * records that are not ignored get linked to eventId.
	 */
	private String registerPhoto(UploadRecord record, boolean allIgnored, long eventId){
		applyIgnoreRules(record, allIgnored);

		try {
			ExifInterface exif = new ExifInterface(record.url);
			float[] latLong = new float[2];
			if (exif.getLatLong(latLong)) {
				record.latitude = latLong[0];
				record.longitude = latLong[1];
				Log.i(logTag, "found lat/lon from exif: " + record.latitude + ", " + record.longitude);
			} else {
				VeriLog.logInfo(logTag, "couldn't find exif, setting default lat/lon");
				// -181 lies outside the valid latitude and longitude range and marks a missing
				// location. If the EXIF read throws, the record keeps its prior coordinates.
				record.latitude = -181;
				record.longitude = -181;
			}
		} catch (IOException e) {
			VeriLog.logError(logTag, "couldn't find exif for url: " + record.url);
		}

		record.uuid = UUID.randomUUID().toString();
		store.savePhoto(record);
		if(!record.isIgnored){
			store.addEventId(record.url, eventId);
		}
		return record.uuid;
	}

	/**
	 * The rules run in order, and each later match overwrites ignoreReason, so allIgnored's reason
	 * wins when several apply. A null URL is ignored with no reason set.
	 */
	private void applyIgnoreRules(UploadRecord record, boolean allIgnored){
		if(record.url == null){
			record.isIgnored = true;
			return;
		}
		if(!isAllowedFolder(record.url)){
			record.isIgnored = true;
			record.ignoreReason = "not from an allowable folder";
		}
		if(record.isVideo()){
			//ignore under length videos
			long videoDuration = getVideoDuration(record.url);
			// Integer division truncates, so a 999 ms video becomes 0 seconds and is ignored,
			// while 1000 ms passes.
			int lengthInSeconds = (int) (videoDuration / 1000);
			if (lengthInSeconds < 1) {
				record.isIgnored = true;
				record.ignoreReason = "video is less than 1 second in length";
				VeriLog.logInfo(logTag, "ignoring video, less than 1 second");
			}
		}
		if (allIgnored){
			record.isIgnored = true;
			record.ignoreReason = "scanner intentionally ignoring photos added during this time";
		}
	}

	/**
	 * Query exceptions are logged and turn into a null return, so callers must null-check the
	 * cursor.
	 */
	private Cursor queryVideos(long start, long end){
		Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] videoProjection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
		String dateRestriction = MediaStore.Video.VideoColumns.DATE_TAKEN + " >? AND " + MediaStore.Video.VideoColumns.DATE_TAKEN + " <?";

		String dateRestrictionStart = Long.toString(start);
		String dateRestrictionEnd = Long.toString(end);

		String[] dateRestrictionParameters = new String[] {dateRestrictionStart, dateRestrictionEnd};

		ContentResolver cr = context.getContentResolver();

		Cursor videoCursor = null;
		try {
			videoCursor = cr.query(videoUri, videoProjection, dateRestriction, dateRestrictionParameters, MediaStore.Images.ImageColumns.DATE_TAKEN);
		} catch (Exception e){
			VeriLog.logError(logTag, "exception retrieving video cursor: "+e.getLocalizedMessage());
		}

		return videoCursor;
	}

	private void showScreenshotNotification(){
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(context, "misc_channel");
		notificationBuilder.setContentTitle("Screenshot NOT Uploaded")
				.setTicker("Veri never uploads screenshots!")
				.setContentText("Veri never uploads screenshots!")
				.setSmallIcon(R.drawable.push_notification_icon)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.screenshot_msg)))
				.setAutoCancel(true);
		Notification notification = notificationBuilder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The fixed id means a repeat notification replaces the earlier one instead of stacking.
		notificationManager.notify(1310, notification);

	}


	/**
	 * The final path segment, the file name, is never checked. For
	 * "/storage/emulated/0/DCIM/Camera/a.jpg", DCIM sets the flag and the result is true. For
	 * "/.../DCIM/Screenshots/x.png", DCIM sets the flag but the Screenshots segment still returns
	 * false.
	 */
	private boolean isAllowedFolder(String url){
		String segments[] = url.split("/");
		if (segments.length > 1){
			boolean isFileInAppropriateLocation = false;
			int i = 0;
			// Segments are checked from the root down. A rejecting folder anywhere before a
			// snapchat or instagram segment wins even after DCIM was seen, but those two break
			// out, so later segments aren't checked.
			while(i < segments.length - 1){
				if (segments[i].equalsIgnoreCase("DCIM") ){
					isFileInAppropriateLocation = true;
				}
				else if (segments[i].equalsIgnoreCase(excludedFolder)){
					return false;
				}
				else if (segments[i].equalsIgnoreCase("screenshots")){
					// The notification is shown only when isMigrationNeeded reports true, and
					// setShowSsMsg(false) is called just before it.
					if (settings.isMigrationNeeded(context)) {
						settings.setShowSsMsg(context, false);
						showScreenshotNotification();
					}
					return false;
				}
				else if (segments[i].equalsIgnoreCase("facebook")){
					return false;
				}
				else if (segments[i].equalsIgnoreCase("snapchat")){
					if (url.endsWith(".mp4")){
						//ignore snapchats that are full vids (story ones)
						long duration = getVideoDuration(url);
						VeriLog.logInfo(logTag, "found snapchat vid, length (ms): "+duration);
						// Snapchat .mp4 files longer than 10000 ms are rejected. Shorter ones, or
						// ones whose duration can't be read (0), are accepted.
						if (duration > 10000){
							VeriLog.logInfo(logTag, "video longer than 10 seconds, is snapchat story, ignoring");
							return false;
						}
					}
					isFileInAppropriateLocation = true;
					break;
				}
				else if (segments[i].equalsIgnoreCase("whatsapp") || segments[i].equalsIgnoreCase("twitter")){
					return false;
				}
				else if (segments[i].equalsIgnoreCase("instagram")) {
					isFileInAppropriateLocation = true;
					break;
				}
				i++;
			}
			return isFileInAppropriateLocation;
		}
		return false;
	}


	/**
	 * Returns image-table rows only, with assetType 1 and the MediaStore _ID as sequence. When
	 * applyRules is false, whether a record is kept depends only on the ignore state its
	 * constructor sets. No records are saved.
	 */
	public List<UploadRecord> getPhotos(long start, long end, boolean applyRules){
		List<UploadRecord> records = new ArrayList<>();
		Cursor cursor = queryImages(start, end);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int columnDate = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			int columnID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			while (cursor.moveToNext()) {
				String url = cursor.getString(columnIndex);
				long date = cursor.getLong(columnDate);
				long sequenceId = cursor.getLong(columnID);
				UploadRecord record = new UploadRecord(url, date);
				record.sequence = sequenceId;
				record.assetType = 1;
				if (applyRules) {
					applyIgnoreRules(record, false);
				}
				if (!record.isIgnored) {
					records.add(record);
				}
			}
			cursor.close();
		}
		return records;
	}

	/**
	 * Orphan sessions are pruned first so they are not rescanned. Each remaining session is
	 * rescanned with allIgnored false, so new items in its window can still be uploaded.
	 */
	public void rescanPending(){
		//triggers rescan of every stored share session

		store.pruneOrphanShareSessions();
		List<ShareSession> records = store.getAllShareSessions();
		for(ShareSession session : records){
			scanTimes(session.startTime, session.stopTime, session.eventId, false);
		}
	}

	/**
	 * Every item this scan registers is saved as ignored, so it is recorded but never linked to
	 * the event.
	 */
	public void scanTimesAndMark(long start, long end, long eventId){
		scanTimes(start, end, eventId, true);
	}

	/**
	 * Returns silently without storage read permission. Images are processed first, then videos,
	 * each checked against the URLs already stored for the window. A known URL that is not ignored
	 * and has no history entry for eventId is linked to the event and reset so upload processing
	 * picks it up again.
	 */
	public void scanTimes(long start, long end, long eventId, boolean allIgnored){
		int permissionCheck = ActivityCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED){
			return;
		}

		VeriLog.logInfo(logTag, "scanning for times: "+start+" to "+end+", event id: "+eventId +", mark ignored?: "+allIgnored);

		// Loaded once before both loops, so a URL registered during the image loop isn't in the
		// map when the video loop runs.
		HashMap<String, UploadRecord> map = store.getPhotosBetween(start, end);
		Cursor cursor = queryImages(start, end);
		if (cursor != null) {
			VeriLog.logInfo(logTag, "found total photo count: " + cursor.getCount());
			int columnDate = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String url = cursor.getString(columnIndex);
				if(url == null){
					continue;
				}
				if(!map.containsKey(url)){
					VeriLog.logInfo(logTag, "scanned new url: "+url);
					long date = cursor.getLong(columnDate);
					UploadRecord record = new UploadRecord(url, date);
					record.assetType = 1;
					registerPhoto(record, allIgnored, eventId);
				} else{
					UploadRecord record = map.get(url);
					// Known ignored records are never linked to a new event, even on a later scan.
					if(!store.hasHistoryEntry(url, eventId) && !record.isIgnored){
						//we found a photo that hasn't already been marked for this event, save and reset so it get processed by us
						VeriLog.logInfo(logTag, "found photo the hasn't already been marked for this event");
						store.addEventId(url, eventId);
						store.resetPhotoState(url);
					}
				}
			}
			cursor.close();
		}

		Cursor videoCursor = queryVideos(start, end);
		if (videoCursor != null) {
			VeriLog.logInfo(logTag, "found video count: " + videoCursor.getCount());
			int columnDate = videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			int columnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while(videoCursor.moveToNext()){
				String url = videoCursor.getString(columnIndex);
				if(url == null){
					continue;
				}
				if(!map.containsKey(url)) {
					VeriLog.logInfo(logTag, "scanned new video url: " + url);
					long date = videoCursor.getLong(columnDate);
					UploadRecord record = new UploadRecord(url, date);
					record.assetType = 2;
					registerPhoto(record, allIgnored, eventId);
				}
				else{
					UploadRecord record = map.get(url);
					if(!store.hasHistoryEntry(url, eventId) && !record.isIgnored){
						VeriLog.logInfo(logTag, "video hasn't been marked for this event");
						store.getPendingEventIds(record.url);
						//we found a video that hasn't already been marked for this event, save and reset so it get processed by us
						store.addEventId(url, eventId);
						store.resetPhotoState(url);
					}
				}
			}
			videoCursor.close();
		}
	}

	/**
	 * Read-only tally of items that would be uploaded for the event: photos add to
	 * mediaCount.photoCount, videos to mediaCount.videoCount. Counts are added to existing values, not reset.
	 */
	public void countMedia(long start, long end, IndexRange mediaCount, long eventId){
		Log.i(logTag, "getting media count for times: "+start+" to "+end +" for event : "+eventId);

		// Mirrors scanTimes' decisions but saves nothing. New URLs get throwaway records with date
		// 0, though applyIgnoreRules can still read video durations and show the screenshot
		// notification.
		HashMap<String, UploadRecord> map = store.getPhotosBetween(start, end);
		Cursor cursor = queryImages(start, end);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String url = cursor.getString(columnIndex);

				if(!map.containsKey(url)){
					VeriLog.logInfo(logTag, "scanned new url: "+url);
					UploadRecord record = new UploadRecord(url, 0);
					applyIgnoreRules(record, false);
					if (record.isIgnored){
						continue;
					}
				} else{
					UploadRecord record = map.get(url);
					// A stored item counts only if it is not ignored and not yet in this event's
					// history.
					if (record.isIgnored || store.hasHistoryEntry(url, eventId)) {
						VeriLog.logInfo(logTag, "photo already uploaded to event or should be ignored: "+url);
						continue;
					} else{
						VeriLog.logInfo(logTag, "counting photo the hasn't already been marked for this event: "+url);
					}
				}
				mediaCount.photoCount++;
			}
			cursor.close();
		}

		Cursor videoCursor = queryVideos(start, end);
		if (videoCursor != null) {
			int columnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while(videoCursor.moveToNext()){
				String url = videoCursor.getString(columnIndex);

				if(!map.containsKey(url)){
					VeriLog.logInfo(logTag, "scanned new video url: "+url);
					UploadRecord record = new UploadRecord(url, 0);
					applyIgnoreRules(record, false);
					if (record.isIgnored) {
						continue;
					}
				} else{
					UploadRecord item = map.get(url);
					if (item.isIgnored || store.hasHistoryEntry(url, eventId)) {
						VeriLog.logInfo(logTag, "video already uploaded to event or should be ignored: "+url);
						continue;
					} else{
						VeriLog.logInfo(logTag, "counting video the hasn't already been marked for this event: "+url);
					}
				}
				mediaCount.videoCount++;
			}
			videoCursor.close();
		}
	}
	
	/**
	 * Same as getPhotos, but reads the video table and sets assetType 2.
	 */
	public List<UploadRecord> getVideos(long start, long end, boolean applyRules){

		List<UploadRecord> records = new ArrayList<>();

		Cursor videoCursor = queryVideos(start, end);

		if (videoCursor != null) {
			int columnIndex = videoCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int columnDate = videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			int columnId = videoCursor.getColumnIndex(MediaStore.Images.Media._ID);
			while(videoCursor.moveToNext()){
				String url = videoCursor.getString(columnIndex);
				long date = videoCursor.getLong(columnDate);
				long id = videoCursor.getLong(columnId);
				UploadRecord record = new UploadRecord(url, date);
				record.sequence = id;
				record.assetType = 2;
				if (applyRules) {
					applyIgnoreRules(record, false);
				}
				if (!record.isIgnored) {
					records.add(record);
				}
			}
			videoCursor.close();
		}

		return records;
	}


	/**
	 * Photos come first, then videos. Each part is sorted by date taken, but the combined list
	 * isn't sorted as a whole.
	 */
	public List<UploadRecord> getAllMedia(long start, long end, boolean applyRules) {

		List<UploadRecord> all = new ArrayList<>();

		all.addAll(getPhotos(start, end, applyRules));
		all.addAll(getVideos(start, end, applyRules));

		return all;
	}

}
