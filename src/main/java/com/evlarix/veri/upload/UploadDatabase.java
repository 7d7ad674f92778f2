/*
 * Keeps local upload, download, share-session and per-event upload-history state in one SQLite
 * database of five tables, reached through a lazily created singleton helper. Rows in photos_v2,
 * uploads and downloads_table are keyed by url and move through flags: a pending row is selected,
 * marked in progress, and later given a result, while the reset methods clear in-progress flags
 * that were left set. Share sessions are time windows per event; getActiveShareSession compares
 * the current clock with each window, and startSharing and stopSharing use it to choose between
 * updating and inserting. Private helpers convert model objects to and from ContentValues and
 * Cursor rows, and onUpgrade creates or alters tables that later schema versions added.
 */
package com.evlarix.veri.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import c.b.c.p;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.model.Download;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.MediaItem;
import com.evlarix.veri.model.Stats;
import com.evlarix.veri.model.UploadTask;
import com.evlarix.veri.result.events.EventsRepository;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadDatabase extends SQLiteOpenHelper {
	private final String tag = UploadDatabase.class.getSimpleName();
	private p tracker;
	/**
	 * Set by the first getInstance call and returned by every later one, so the Context passed
	 * first is the one the helper keeps.
	 */
	private static UploadDatabase instance;
	/**
	 * url is the primary key, so a photo has at most one row; _id is a plain INTEGER column, not a
	 * rowid alias. The in-progress flag lives in is_uploadeding, and every photo query and helper
	 * here uses that exact spelling, so a rename must change all of them together.
	 */
	private final String createPhotosSql = "CREATE TABLE photos_v2 (_id INTEGER,url TEXT PRIMARY KEY,date_taken INTEGER,is_error BOOL DEFAULT 0,is_uploaded BOOL DEFAULT 0," +
			"is_uploadeding BOOL DEFAULT 0,should_ignore BOOL DEFAULT 0,ignore_reason TEXT,user_comment TEXT,s3_key TEXT,upload_time INTEGER,uuid TEXT,reply BOOL DEFAULT 0," +
			"error_reason TEXT,asset_type INTEGER,video_filename TEXT,lat REAL,lon REAL);";
	/**
	 * Video uploads, keyed by url; queued_time lets getVideosWaitingFullUpload pick a row again
	 * when its is_uploading flag has been set for more than 15 minutes.
	 */
	private final String createUploadsSql = "CREATE TABLE uploads (_id INTEGER,url TEXT PRIMARY KEY,date_taken INTEGER," +
			"is_error BOOL DEFAULT 0,should_not_retry BOOL DEFAULT 0,is_uploaded BOOL DEFAULT 0,is_uploading BOOL DEFAULT 0,s3_key TEXT,upload_time INTEGER,uuid TEXT,queued_time INTEGER,error_reason TEXT,video_filename TEXT);";
	/**
	 * Unlike the other tables, _id here is INTEGER PRIMARY KEY, so it is the rowid that insert
	 * returns; saveShareSession stores that value in Stats.uid and later updates by it.
	 */
	private final String createShareStateSql = "CREATE TABLE share_state " +
			"(_id INTEGER PRIMARY KEY,event_id INTEGER,start_time INTEGER,stop_time INTEGER);";
	/**
	 * The size column is part of this statement, so databases created from it, or upgraded from a
	 * version below 6, get size without the ALTER in onUpgrade.
	 */
	private final String createDownloadsSql = "CREATE TABLE downloads_table " +
			"(_id INTEGER,url TEXT PRIMARY KEY,type TEXT,is_failed BOOL DEFAULT 0," +
			"fail_reason TEXT,is_downloading BOOL DEFAULT 0,is_downloaded BOOL DEFAULT 0," +
			"filename TEXT,event_id INTEGER,size INTEGER,timestamp INTEGER);";
	/**
	 * No primary key or unique constraint, so the same url and event pair can appear in several
	 * rows; completed_event_id holds a 0/1 flag that markUploadEventCompleted sets.
	 */
	private final String createUploadHistorySql = "CREATE TABLE upload_history(_id INTEGER,url TEXT,pending_event_id INTEGER,completed_event_id BOOL DEFAULT 0);";

	private UploadDatabase(Context context) {
		// Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs
		// the next time the database is opened.
		super(context, "photos_database", null, 8);
		tracker = new p();
	}

	/**
	 * Writes every share_state row to logcat; runs once when the singleton is created and again
	 * after each saveShareSession.
	 */
	private void logShareSessions() {
		Log.i(tag, "******** share sessions table **********");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("share_state", null, null, null, null, null, null);
		while (cur.moveToNext()) {
			Stats sesh = cursorToShareSession(cur);
			Log.i(tag, "Share Session: " + sesh.uid + ", start: " + sesh.startTime + ", end: " + sesh.stopTime + ", event: " + sesh.eventId);
		}
		cur.close();
	}

	/* ---------------------------------HELPERS-------------------------------------------- */

	private UploadTask cursorToVideo(Cursor cur) {
		// Columns are looked up by name, so the cursor must come from a query on uploads that
		// returns all columns; an absent column gives index -1 and the read fails.
		String url = cur.getString(cur.getColumnIndex("url"));
		long takenTime = cur.getLong(cur.getColumnIndex("date_taken"));
		// Flags are stored as integers, and any value above zero reads as true.
		boolean isUploaded = cur.getInt(cur.getColumnIndex("is_uploaded")) > 0;
		boolean isUploading = cur.getInt(cur.getColumnIndex("is_uploading")) > 0;
		boolean isError = cur.getInt(cur.getColumnIndex("is_error")) > 0;
		boolean shouldNotRetry = cur.getInt(cur.getColumnIndex("should_not_retry")) > 0;
		long id = cur.getLong(cur.getColumnIndex("_id"));
		String objectName = cur.getString(cur.getColumnIndex("s3_key"));
		long uploadTime = cur.getLong(cur.getColumnIndex("upload_time"));
		long queueTime = cur.getLong(cur.getColumnIndex("queued_time"));
		String errorReason = cur.getString(cur.getColumnIndex("error_reason"));
		String fileName = cur.getString(cur.getColumnIndex("video_filename"));
		String uuid	= cur.getString(cur.getColumnIndex("uuid"));

		UploadTask video = new UploadTask();
		video.url = url;
		video.dateTaken = takenTime;
		video.isUploaded = isUploaded;
		video.isUploading = isUploading;
		video.isError = isError;
		video.shouldNotRetry = shouldNotRetry;
		video.error = errorReason;
		video.objectName = objectName;
		video.uploadTime = uploadTime;
		video.queuedTime = queueTime;
		video.id = id;
		video.fileName = fileName;
		video.uuid = uuid;
		return video;
	}

	/**
	 * Mirror of cursorToVideo for photos_v2 rows, which have more columns (comment, ignore state,
	 * reply, asset type, location) and no queued_time or should_not_retry.
	 */
	private PhotoUpload cursorToPhoto(Cursor cur) {
		String url = cur.getString(cur.getColumnIndex("url"));
		long takenTime = cur.getLong(cur.getColumnIndex("date_taken"));
		String userComment = cur.getString(cur.getColumnIndex("user_comment"));
		boolean isUploaded = cur.getInt(cur.getColumnIndex("is_uploaded")) > 0;
		// The in-progress state comes from is_uploadeding, matching photoToValues and the photo
		// queries.
		boolean isUploading = cur.getInt(cur.getColumnIndex("is_uploadeding")) > 0;
		boolean isError = cur.getInt(cur.getColumnIndex("is_error")) > 0;
		boolean shouldIgnoreUpload = cur.getInt(cur.getColumnIndex("should_ignore")) > 0;
		String ignoreReason = cur.getString(cur.getColumnIndex("ignore_reason"));
		long id = cur.getLong(cur.getColumnIndex("_id"));
		String objectName = cur.getString(cur.getColumnIndex("s3_key"));
		long uploadTime = cur.getLong(cur.getColumnIndex("upload_time"));
		String uuid = cur.getString(cur.getColumnIndex("uuid"));
		boolean isReply = cur.getInt(cur.getColumnIndex("reply")) > 0;
		String errorReason = cur.getString(cur.getColumnIndex("error_reason"));
		int assetType = cur.getInt(cur.getColumnIndex("asset_type"));
		String fileName = cur.getString(cur.getColumnIndex("video_filename"));
		float lat = cur.getFloat(cur.getColumnIndex("lat"));
		float lon = cur.getFloat(cur.getColumnIndex("lon"));

		PhotoUpload photo = new PhotoUpload(url, takenTime);
		photo.id = id;
		photo.isError = isError;
		photo.isUploaded = isUploaded;
		photo.isUploading = isUploading;
		photo.lat = lat;
		photo.lon = lon;
		photo.shouldIgnoreUpload = shouldIgnoreUpload;
		photo.ignoreReason = ignoreReason;
		photo.userComment = userComment;
		photo.objectName = objectName;
		photo.uploadTime = uploadTime;
		photo.uuid = uuid;
		photo.isReply = isReply;
		photo.error = errorReason;
		photo.assetType = assetType;
		photo.fileName = fileName;
		return photo;
	}

	/**
	 * Every column except _id is written, so an update through these values overwrites all stored
	 * state with the object's fields, and the url key is rewritten with the same value.
	 */
	private ContentValues videoToValues(UploadTask video) {
		ContentValues vals = new ContentValues();
		vals.put("url", video.url);
		vals.put("date_taken", video.dateTaken);
		vals.put("is_uploaded", video.isUploaded);
		vals.put("is_uploading", video.isUploading);
		vals.put("is_uploaded", video.isUploaded);
		vals.put("is_error", video.isError);
		vals.put("should_not_retry", video.shouldNotRetry);
		vals.put("error_reason", video.error);
		vals.put("s3_key", video.objectName);
		vals.put("upload_time", video.uploadTime);
		vals.put("video_filename", video.fileName);
		vals.put("queued_time", video.queuedTime);
		vals.put("uuid", video.uuid);
		return vals;
	}

	/**
	 * Used by updatePhoto and getPhotosToUpload, which therefore replace the whole row; _id is
	 * never written here.
	 */
	private ContentValues photoToValues(PhotoUpload photo) {
		ContentValues vals = new ContentValues();
		vals.put("lat", photo.lat);
		vals.put("lon", photo.lon);
		vals.put("date_taken", photo.dateTaken);
		vals.put("is_error", photo.isError);
		vals.put("is_uploaded", photo.isUploaded);
		vals.put("is_uploadeding", photo.isUploading);
		vals.put("url", photo.url);
		vals.put("should_ignore", photo.shouldIgnoreUpload);
		vals.put("user_comment", photo.userComment);
		vals.put("ignore_reason", photo.ignoreReason);
		vals.put("s3_key", photo.objectName);
		vals.put("upload_time", photo.uploadTime);
		vals.put("uuid", photo.uuid);
		vals.put("reply", photo.isReply);
		vals.put("error_reason", photo.error);
		vals.put("asset_type", photo.assetType);
		vals.put("video_filename", photo.fileName);
		vals.put("lat", photo.lat);
		vals.put("lon", photo.lon);
		return vals;
	}

	/**
	 * _id is left out, so an insert gets a fresh rowid and an update by _id keeps the existing
	 * one.
	 */
	private ContentValues shareSessionToValues(Stats stats) {
		ContentValues vals = new ContentValues();
		vals.put("event_id", stats.eventId);
		vals.put("start_time", stats.startTime);
		vals.put("stop_time", stats.stopTime);
		return vals;
	}

	private Stats cursorToShareSession(Cursor cur) {
		// _id is read as an int and widened to long before it becomes Stats.uid.
		long id = cur.getInt(cur.getColumnIndex("_id"));
		long eventId = cur.getLong(cur.getColumnIndex("event_id"));
		long startTime = cur.getLong(cur.getColumnIndex("start_time"));
		long stopTime = cur.getLong(cur.getColumnIndex("stop_time"));
		Stats sesh = new Stats();
		sesh.uid = id;
		sesh.eventId = eventId;
		sesh.startTime = startTime;
		sesh.stopTime = stopTime;
		return sesh;
	}

	/**
	 * Booleans go in as 0/1; _id is not set, so inserted rows keep a NULL _id.
	 */
	private ContentValues downloadToValues(Download download) {
		ContentValues vals = new ContentValues();
		vals.put("url", download.url);
		vals.put("type", download.type);
		vals.put("timestamp", download.timestamp);
		vals.put("is_failed", download.isFailed);
		vals.put("fail_reason", download.failReason);
		vals.put("is_downloading", download.isDownloading);
		vals.put("is_downloaded", download.isDownloadComplete);
		vals.put("filename", download.filename);
		vals.put("event_id", download.eventId);
		vals.put("size", download.size);
		return vals;
	}

	/**
	 * Reads a downloads_table row; the cursor must include every column named here, size included.
	 */
	private Download cursorToDownload(Cursor cur) {
		Download download = new Download();
		String url = cur.getString(cur.getColumnIndex("url"));
		long timestamp = cur.getLong(cur.getColumnIndex("timestamp"));
		String type = cur.getString(cur.getColumnIndex("type"));
		boolean failed = cur.getInt(cur.getColumnIndex("is_failed")) > 0;
		String failReason = cur.getString(cur.getColumnIndex("fail_reason"));
		boolean downloading = cur.getInt(cur.getColumnIndex("is_downloading")) > 0;
		boolean cmplt = cur.getInt(cur.getColumnIndex("is_downloaded")) > 0;
		String filename = cur.getString(cur.getColumnIndex("filename"));
		long eventId = cur.getLong(cur.getColumnIndex("event_id"));
		int size = cur.getInt(cur.getColumnIndex("size"));

		download.url = url;
		download.timestamp = timestamp;
		download.type = type;
		download.isFailed = failed;
		download.failReason = failReason;
		download.isDownloadComplete = cmplt;
		download.filename = filename;
		download.isDownloading = downloading;
		download.eventId = eventId;
		download.size = size;
		return download;
	}

	/* ---------------------------------PUBLIC-------------------------------------------- */

	public static UploadDatabase getInstance(Context context) {
		// The first call opens the database through logShareSessions, which is when onCreate or
		// onUpgrade runs.
		if (instance == null) {
			instance = new UploadDatabase(context);
			instance.logShareSessions();
		}
		return instance;
	}

	/**
	 * Returns photos that are not uploaded, not in progress and not ignored, oldest date_taken
	 * first; is_error is not part of the filter, so failed photos come back here. With
	 * shouldMarkAsUploading, each returned row gets is_uploadeding set, so later calls skip it
	 * until markPhotoUploadResult or resetStuckUploads clears the flag.
	 */
	public List<PhotoUpload> getPhotosToUpload(boolean shouldMarkAsUploading) {
		Log.i(tag, "getting photos to uplaod");
		/* set is_uploading on the rows to return */

		SQLiteDatabase db = getReadableDatabase();
		// SQLiteOpenHelper normally hands out the same database object for readable and writable
		// access, so the transaction begun at 269 nests inside this one and the updates are
		// committed when this outer transaction ends.
		db.beginTransaction();
		// The three "0" values bind, in order, to is_uploaded, is_uploadeding and should_ignore.
		String[] selectionArgs = { "0", "0", "0" };
		Cursor cur = db.query("photos_v2", null, "is_uploaded=? AND is_uploadeding=? AND should_ignore=?", selectionArgs, null, null, "date_taken ASC");
		List<PhotoUpload> photos = new ArrayList<PhotoUpload>();
		while (cur.moveToNext()) {
			PhotoUpload photo = cursorToPhoto(cur);
			photos.add(photo);
		}
		cur.close();

		if (shouldMarkAsUploading) {
			SQLiteDatabase updateDb = getWritableDatabase();
			updateDb.beginTransaction();
			for (PhotoUpload photo : photos) {
				// The flag is set on the object before photoToValues runs, so the write-back
				// stores is_uploadeding=1 and the returned objects already show it.
				photo.isUploading = true;
				String[] whereArgs = { String.valueOf(photo.url) };
				updateDb.update("photos_v2", photoToValues(photo), "url=?", whereArgs);
			}
			updateDb.setTransactionSuccessful();
			updateDb.endTransaction();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		Log.i(tag, "return " + photos.size() + " photos");
		return photos;
	}

	/**
	 * Claims every download that is neither in progress nor finished and marks each one as in
	 * progress while the cursor is still open; is_failed is not checked, so failed downloads are
	 * claimed again.
	 */
	public List<Download> getPendingDownloads() {
		List<Download> downloads = new ArrayList<Download>();
		/* set is_downloading on the rows to return */

		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		String[] selectionArgs = { "0", "0" };
		Cursor cur = db.query("downloads_table", null, "is_downloading=? AND is_downloaded=?", selectionArgs, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				Download download = cursorToDownload(cur);
				downloads.add(download);
				/* mark as download in progress */
				download.isDownloading = true;
				db.beginTransaction();
				ContentValues vals = new ContentValues();
				vals.put("is_downloading", true);

				// Only is_downloading changes; each per-row transaction nests in the one begun at
				// 289, which commits them all at 310.
				db.update("downloads_table", vals, "url=?", new String[] { download.url });
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			cur.close();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		return downloads;
	}

	/**
	 * When the url is already stored, only date_taken is refreshed, so its upload, error and
	 * ignore flags stay as they were; otherwise the full object is inserted.
	 */
	public void savePhoto(PhotoUpload photo) {
		SQLiteDatabase db = getWritableDatabase();
		String[] whereArgs = { photo.url };
		// check if photo is already in the DB
		long rows = DatabaseUtils.queryNumEntries(getReadableDatabase(), "photos_v2", "url=?", whereArgs);
		if (rows > 0) {
			// already in DB. update timestamp and continue
			AppLogger.logInfo(tag, "found photo in db already, updating timestamp so we don't try to add again: " + photo);
			ContentValues vals = new ContentValues();
			vals.put("date_taken", photo.dateTaken);
			db.update("photos_v2", vals, "url=?", whereArgs);
			return;
		}
		AppLogger.logInfo(tag, "inserting new photo: " + photo);
		db.insert("photos_v2", null, photoToValues(photo));
	}

	/**
	 * Unlike savePhoto, an existing row is overwritten with every field of the given object, flags
	 * included.
	 */
	public void saveVideo(UploadTask video) {
		SQLiteDatabase db = getWritableDatabase();
		if (hasVideoUpload(video)) {
			AppLogger.logInfo(tag, "upload object already exists, updating instead of inserting");
			/* update the existing object with the new */
			String[] whereArgs = { video.url };

			db.update("uploads", videoToValues(video), "url=?", whereArgs);
			return;
		}
		AppLogger.logInfo(tag, "inserting new video: " + video);
		db.insert("uploads", null, videoToValues(video));
	}

	/**
	 * Replaces every column of the matching row; when no row has this url nothing is written,
	 * since update never inserts.
	 */
	public void updatePhoto(PhotoUpload photo) {
		SQLiteDatabase db = getWritableDatabase();
		String[] whereArgs = { String.valueOf(photo.url) };
		db.update("photos_v2", photoToValues(photo), "url=?", whereArgs);
	}

	public void updateVideo(UploadTask video) {
		SQLiteDatabase db = getWritableDatabase();
		String[] whereArgs = { String.valueOf(video.url) };
		db.update("uploads", videoToValues(video), "url=?", whereArgs);
	}

	/**
	 * Both bounds are exclusive: with start 1000 and end 2000, a photo taken at 1500 is returned
	 * but ones at 1000 or 2000 are not. The map is keyed by url.
	 */
	public HashMap<String, PhotoUpload> getPhotosByDateRange(long startTimestamp, long endTimestamp) {
		SQLiteDatabase db = getReadableDatabase();
		String[] selectionArgs = { String.valueOf(startTimestamp), String.valueOf(endTimestamp) };
		Cursor cur = db.query("photos_v2", null, "date_taken>? AND date_taken<?", selectionArgs, null, null, null);

		HashMap<String, PhotoUpload> photos = new HashMap<String, PhotoUpload>();
		while (cur.moveToNext()) {
			PhotoUpload photo = cursorToPhoto(cur);
			photos.put(photo.url, photo);
		}
		cur.close();
		return photos;
	}

	/**
	 * The map works as a set of every stored photo url; all values are null.
	 */
	public HashMap<String, Void> getPhotoUrls() {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "url" };
		Cursor cur = db.query("photos_v2", columns, null, null, null, null, null);

		HashMap<String, Void> photos = new HashMap<String, Void>();
		while (cur.moveToNext()) {
			String url = cur.getString(cur.getColumnIndex("url"));
			photos.put(url, null);
		}
		cur.close();
		return photos;
	}

	/**
	 * url is the primary key of photos_v2, so the list holds zero or one photo.
	 */
	public List<PhotoUpload> getPhotosByUrl(String url) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("photos_v2", null, "url=?", new String[] { url }, null, null, null);
		List<PhotoUpload> photos = new ArrayList<PhotoUpload>();
		while (cur.moveToNext()) {
			photos.add(cursorToPhoto(cur));
		}
		cur.close();
		return photos;
	}

	/**
	 * Clears the uploaded, in-progress and ignore flags so the row matches getPhotosToUpload
	 * again; ignore_reason becomes an empty string, and is_error and error_reason keep their
	 * values.
	 */
	public void resetPhotoUpload(String url) {
		SQLiteDatabase db = getWritableDatabase();
		String[] whereArgs = { url };
		ContentValues vals = new ContentValues();
		vals.put("is_uploaded", false);
		vals.put("is_uploadeding", false);
		vals.put("should_ignore", false);
		vals.put("ignore_reason", "");
		db.update("photos_v2", vals, "url=?", whereArgs);
	}

	/**
	 * If the current time lies inside a window for this event, that row gets the new bounds;
	 * otherwise uid -1 makes saveShareSession insert. Example: with a stored window 100 to 200, a
	 * call at time 150 updates that row, while a call at time 250 inserts a new one.
	 */
	public void startSharing(long eventId, long startTime, long stopTime) {
		AppLogger.logInfo(tag, "call to start sharing");
		Stats stats = getActiveShareSession(eventId);
		if (stats == null) {
			stats = new Stats();
			stats.uid = -1;
		}
		stats.eventId = eventId;
		stats.startTime = startTime;
		stats.stopTime = stopTime;
		saveShareSession(stats);
	}

	/**
	 * A uid of 0 or more is taken as an existing row and updated by _id; otherwise the row is
	 * inserted and its rowid, or -1 if the insert failed, is written back to stats.uid and
	 * returned.
	 */
	public long saveShareSession(Stats stats) {
		AppLogger.logInfo(tag, "update session: " + stats.uid + ", start: " + stats.startTime + ", stop: " + stats.stopTime + ", event id: " + stats.eventId);
		if (stats.uid > -1) {
			AppLogger.logInfo(tag, "updating existing");
			SQLiteDatabase db = getWritableDatabase();
			String[] whereArgs = { String.valueOf(stats.uid) };
			db.update("share_state", shareSessionToValues(stats), "_id=?", whereArgs);
		} else {
			AppLogger.logInfo(tag, "inserting new share session");
			SQLiteDatabase db = getWritableDatabase();
			stats.uid = db.insert("share_state", null, shareSessionToValues(stats));
			AppLogger.logInfo(tag, "id: " + stats.uid);
		}
		logShareSessions();
		/* return rowid */
		return stats.uid;
	}

	public void stopSharing(long eventId) {
		AppLogger.logInfo(tag, "call to stop sharing");
		/* record the stop time. updates the current record */
		Stats stats = getActiveShareSession(eventId);
		if (stats == null) {
			AppLogger.logError(tag, "no outstanding share sessions but call to stop sharing");
			return;
		}
		// Stop time becomes now, and since the active check needs stop_time strictly greater than
		// now, the session stops counting as active at once.
		stats.stopTime = System.currentTimeMillis();
		saveShareSession(stats);
	}
	
	/**
	 * True only while the current time is strictly inside a stored window for the event.
	 */
	public boolean isSharing(long eventId) {
		return getActiveShareSession(eventId) != null;
	}

	/**
	 * Counts every session row for the event whatever its times, so a finished session still makes
	 * this true, unlike isSharing.
	 */
	public boolean hasShareSession(Event event) {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { String.valueOf(event.id) };
		long rows = DatabaseUtils.queryNumEntries(db, "share_state", "event_id=?", whereArgs);
		return rows > 0;
	}
	
	public void deleteShareSessions(long eventId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("share_state", "event_id=?", new String[] {String.valueOf(eventId)});
	}
	
	/* Confusingly, this looks for overlaps in currenttime and the start/stop values 
	 * It returns the current session if it exists (if we're in the current time range of it)
	 * Doesn't return an old session from the DB necessarily.
	 * returns null if there is no active session
	 * returns the active session if there is one
	 */
	public Stats getActiveShareSession(long eventId) {
		long currentTime = System.currentTimeMillis();
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { String.valueOf(eventId), String.valueOf(currentTime), String.valueOf(currentTime) };
		// Both comparisons are strict: a session whose start_time equals the current millisecond
		// is not yet active, and one whose stop_time equals it is no longer active.
		Cursor cur = db.query("share_state", null, "event_id=? AND start_time<? AND stop_time>?", whereArgs, null, null, null);
		if (cur.getCount() > 1) {
			/* this shouldn't be possible */
			AppLogger.logError(tag, "more than 1 outstanding share session");
			// This removes every share_state row for the event, past sessions included, and the
			// method then returns null.
			deleteShareSessions(eventId);
		} else if (cur.getCount() == 1) {
			cur.moveToFirst();
			Stats stats = cursorToShareSession(cur);
			cur.close();
			return stats;
		}
		cur.close();
		return null;
	}

	/**
	 * Removes every row of downloads_table, whatever its state.
	 */
	public void clearDownloads() {
		SQLiteDatabase db = getReadableDatabase();
		db.delete("downloads_table", null, null);
	}
	
	public List<Stats> getShareSessions() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("share_state", null, null, null, null, null, null);
		List<Stats> sessions = new ArrayList<Stats>();
		while (cur.moveToNext()) {
			sessions.add(cursorToShareSession(cur));
		}
		cur.close();
		return sessions;
	}

	public long countUploadedPhotos() {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { "1" };
		return DatabaseUtils.queryNumEntries(db, "photos_v2", "is_uploaded=?", whereArgs);
	}

	/**
	 * Uses the same filter as getPendingDownloads, so the count equals the rows the next
	 * getPendingDownloads call would claim.
	 */
	public long countStuckDownloads() {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { "0", "0" };
		return DatabaseUtils.queryNumEntries(db, "downloads_table", "is_downloading=? AND is_downloaded=?", whereArgs);
	}

	/**
	 * Same filter as getPhotosToUpload, so this counts the photos its next call would return.
	 */
	public long countPhotosPending() {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { "0", "0", "0" };
		return DatabaseUtils.queryNumEntries(db, "photos_v2", "is_uploaded=? AND is_uploadeding=? AND should_ignore=?", whereArgs);
	}

	/**
	 * Sum of the photo and video counts, taken by two separate queries.
	 */
	public long countUploadedItems() {
		return countUploadedPhotos() + countUploadedVideos();
	}

	public long countUploadingItems() {
		return countUploadingPhotos() + countUploadingVideos();
	}

	public long countUploadingPhotos() {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { "1" };
		return DatabaseUtils.queryNumEntries(db, "photos_v2", "is_uploadeding=?", whereArgs);
	}

	public long countUploadedVideos() {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { "1" };
		return DatabaseUtils.queryNumEntries(db, "uploads", "is_uploaded=?", whereArgs);
	}

	public long countUploadingVideos() {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { "1" };
		return DatabaseUtils.queryNumEntries(db, "uploads", "is_uploading=?", whereArgs);
	}

	/**
	 * Lists videos that failed and are flagged not to retry, which are exactly the rows
	 * getVideosWaitingFullUpload leaves out for that reason. Any exception is logged and the rows
	 * read so far are returned.
	 */
	public List<UploadTask> getFailedVideosNotRetried() {
		List<UploadTask> vidsFull = new ArrayList<UploadTask>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "should_not_retry =? AND is_error=?";
			String[] selectionArgs = {"1", "1"};
			AppLogger.logInfo(tag, "SQL QUERY: " + sql);
			Cursor cur = db.query("uploads", null, sql, selectionArgs, null, null, null);
			while (cur.moveToNext()) {
				UploadTask vid = cursorToVideo(cur);
				vidsFull.add(vid);
			}
			cur.close();
		} catch (Exception ex) {
			AppLogger.logInfo(tag, "getAllVideosWaitingFullUpload() - " + ex.getLocalizedMessage());
		}
		return vidsFull;
	}

	public List<UploadTask> getVideosWaitingFullUpload() {
		List<UploadTask> vidsFull = new ArrayList<UploadTask>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			/*
			 * excluding vids that have failed and have should_not_retry set to
			 * true
			 */
			double threshold = System.currentTimeMillis() - 15 * 60 * 1000;
			// A row qualifies when it is not uploaded, is not both failed and no-retry, and is
			// either idle or queued before the threshold. Example: a row queued 20 minutes ago
			// with is_uploading=1 is returned again, while one queued 5 minutes ago is skipped.
			String sql = "is_uploaded = 0 AND ( is_error = 0 OR should_not_retry = 0 )" + " AND ( is_uploading = 0 OR queued_time < ?);";
			AppLogger.logInfo(tag, "SQL QUERY: " + sql);
			Cursor cur = db.query("uploads", null, sql, new String[] { threshold + "" }, null, null, null);
			try {
				while (cur.moveToNext()) {
					UploadTask vid = cursorToVideo(cur);
					// Rows without a uuid are logged and left out of the result.
					if (vid.uuid == null) {
						AppLogger.logError(tag, "found full res vid object in db with null uuid: " + vid.url);
					} else {
						vidsFull.add(vid);
					}
				}
			} finally {
				cur.close();
			}
		} catch (Exception ex) {
			AppLogger.logInfo(tag, "getAllVideosWaitingFullUpload() - " + ex.getLocalizedMessage());
		}
		return vidsFull;
	}

	/**
	 * Clears only the in-progress flags of both upload tables, leaving uploaded and error flags
	 * alone, so those photos match getPhotosToUpload again and those videos become eligible
	 * without waiting out the 15-minute queued_time threshold.
	 */
	public void resetStuckUploads() {
		SQLiteDatabase writeableDb = getWritableDatabase();
		/* clear stuck uploads */
		ContentValues vals = new ContentValues();
		vals.put("is_uploadeding", false);
		int numRows = writeableDb.update("photos_v2", vals, "is_uploadeding=?", new String[] { "1" });
		AppLogger.logInfo(tag, "resetting any uploads stuck as 'is_uploading'... onClose " + numRows + " rows");

		vals = new ContentValues();
		vals.put("is_uploading", false);
		numRows = writeableDb.update("uploads", vals, "is_uploading=?", new String[] { "1" });
		AppLogger.logInfo(tag, "resetting any full res uploads stuck as 'is_uploading'... onClose " + numRows + " rows");
	}

	/**
	 * Returns in-progress downloads to the state getPendingDownloads selects, leaving finished and
	 * failed flags unchanged.
	 */
	public void resetStuckDownloads() {
		SQLiteDatabase writeableDb = getWritableDatabase();
		/* clear stuck downloads */
		ContentValues vals = new ContentValues();
		vals.put("is_downloading", false);
		int numRows = writeableDb.update("downloads_table", vals, "is_downloading=?", new String[] { "1" });
		Log.i(tag, "resetting any downloads stuck as 'downloading'... onClose " + numRows + " rows");
	}

	/**
	 * is_error is always the inverse of isSuccessful; a failure with shouldNotRetry set moves the
	 * row out of getVideosWaitingFullUpload and into getFailedVideosNotRetried, and queued_time is
	 * left as it was.
	 */
	public void markVideoUploadResult(String url, boolean isSuccessful, String error, boolean shouldNotRetry) {
		// lookup by url and set the value for uploaded and null out uploading field
		SQLiteDatabase db = getWritableDatabase();
		String[] whereArgs = { url };
		ContentValues vals = new ContentValues();
		vals.put("is_uploading", false);
		vals.put("is_uploaded", isSuccessful);
		vals.put("is_error", !isSuccessful);
		vals.put("error_reason", error);
		vals.put("should_not_retry", shouldNotRetry);
		db.update("uploads", vals, "url=?", whereArgs);
	}

	/**
	 * A failed photo ends with is_uploaded and is_uploadeding both 0, so getPhotosToUpload returns
	 * it again because is_error is not part of that filter.
	 */
	public void markPhotoUploadResult(String url, boolean isSuccessful, String error) {
		SQLiteDatabase db = getWritableDatabase();
		String[] whereArgs = { url };
		ContentValues vals = new ContentValues();
		vals.put("is_uploadeding", false);
		vals.put("is_uploaded", isSuccessful);
		vals.put("is_error", !isSuccessful);
		vals.put("error_reason", error);
		db.update("photos_v2", vals, "url=?", whereArgs);
	}

	/**
	 * Only the url of the given object is used for the lookup.
	 */
	public boolean hasVideoUpload(UploadTask video) {
		// check if video is already in the DB
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { video.url };
		long rows = DatabaseUtils.queryNumEntries(db, "uploads", "url=?", whereArgs);
		return rows > 0;
	}

	/**
	 * Matches a row for the pair whether or not it has been marked completed.
	 */
	public boolean hasUploadHistory(String url, long pendingEventId) {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { url, String.valueOf(pendingEventId) };
		long rows = DatabaseUtils.queryNumEntries(db, "upload_history", "url=? AND pending_event_id=?", whereArgs);
		return rows > 0;
	}

	/**
	 * Records the pair as pending, with completed_event_id left at its default of 0.
	 */
	public void addUploadEvent(String url, long pendingEventId) {
		insertUploadEvent(url, pendingEventId, false);
	}

	/**
	 * Always inserts a new row with no check for an existing pair, so calling it twice leaves two
	 * rows.
	 */
	public void insertUploadEvent(String url, long pendingEventId, boolean completed) {
		AppLogger.logInfo(tag, "adding event id for url: " + url + ", event id: " + pendingEventId + ", completed: " + completed);
		SQLiteDatabase db = getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put("url", url);
		vals.put("pending_event_id", pendingEventId);
		if (completed) {
			vals.put("completed_event_id", true);
		}
		db.insert("upload_history", null, vals);
	}

	/**
	 * The third argument "1" binds to completed_event_id, so only completed rows for the pair
	 * count.
	 */
	public boolean hasCompletedUploadEvent(String url, long eventId) {
		String[] whereArgs = { url, String.valueOf(eventId), "1" };
		SQLiteDatabase db = getReadableDatabase();
		long rows = DatabaseUtils.queryNumEntries(db, "upload_history", "url=? AND pending_event_id=? AND completed_event_id=?", whereArgs);
		return rows > 0;
	}

	/**
	 * Counts rows, not distinct urls, so a url with duplicate completed rows for this event is
	 * counted once per row.
	 */
	public long countCompletedUploadEvents(long eventId) {
		String[] whereArgs = { "1", String.valueOf(eventId) };
		SQLiteDatabase db = getReadableDatabase();
		long rows = DatabaseUtils.queryNumEntries(db, "upload_history", "completed_event_id=? AND pending_event_id=?", whereArgs);
		return rows;
	}

	public void markUploadEventCompleted(String url, long eventId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put("url", url);
		vals.put("completed_event_id", true);
		// Marks every row of the pair, duplicates included; url is rewritten with its own value.
		db.update("upload_history", vals, "url=? AND pending_event_id=?", new String[] { url, String.valueOf(eventId) });
	}

	public List<Long> getPendingEventIds(String url) {
		SQLiteDatabase db = getReadableDatabase();
		String[] whereArgs = { url, "0" };
		List<Long> eventIds = new ArrayList<Long>();
		// Only rows still pending (completed_event_id 0) for this url are read; the returned ids
		// keep the order in which the cursor yields them.
		Cursor cur = db.query("upload_history", null, "url=? AND completed_event_id=?", whereArgs, null, null, null);
		while (cur.moveToNext()) {
			long eventId = cur.getLong(cur.getColumnIndex("pending_event_id"));
			/* skip duplicate event ids */
			if (!eventIds.contains(eventId)) {
				eventIds.add(eventId);
			}
		}
		cur.close();
		return eventIds;
	}

	/**
	 * Returns 0 when the url is not stored and 1 when it was, since url is the primary key.
	 */
	public int deletePhoto(String url) {
		SQLiteDatabase db = getWritableDatabase();
		int numEntriesRemoved = db.delete("photos_v2", "url=?", new String[] { url });
		return numEntriesRemoved;
	}

	// onCreate is for an initial database setup
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, and creates all five tables in
		// their current form, so a fresh install never goes through onUpgrade.
		Log.i(tag, "creating db");
		Log.i(tag, "SQL_CREATE_PHOTO: " + createPhotosSql);
		db.execSQL(createPhotosSql);
		db.execSQL(createUploadsSql);
		db.execSQL(createShareStateSql);
		db.execSQL(createDownloadsSql);
		db.execSQL(createUploadHistorySql);
	}

	/**
	 * Example: from version 5 it creates downloads_table (size included) and upload_history; from
	 * version 6 it creates upload_history and adds size; from version 7 it only adds size.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLogger.logInfo(tag, "onUpgrade. old version: " + oldVersion + ", new version: " + newVersion);
		// The steps are cumulative: each one runs for every older version lacking its change, so an upgrade from
		// version 1 creates every table the later versions added.
		if (oldVersion == 1) {
			// the 'uploads' table doesn't exist yet.
			db.execSQL(createUploadsSql);
		}
		// photos_v2 and share_state are both created for any version before 4.
		if (oldVersion < 4) {
			db.execSQL(createShareStateSql);
			db.execSQL(createPhotosSql);
		}
		if (oldVersion < 6) {
			db.execSQL(createDownloadsSql);
		}
		if (oldVersion < 7) {
			db.execSQL(createUploadHistorySql);
		}
		// Versions 6 and 7 already had downloads_table without size; tables created by the step at
		// 748 already contain the column, so the ALTER is limited to this range.
		if (oldVersion >= 6 && oldVersion < 8) {
			AppLogger.logInfo(tag, "updating downloads table");
			db.execSQL("ALTER TABLE downloads_table ADD COLUMN size INTEGER");
		}
	}

	/**
	 * Writes one line per photo using its toString; the finally block closes the cursor even when
	 * a write throws.
	 */
	private void dumpPhotos(BufferedWriter writer) throws IOException {
		writer.write("************* Photos **************\n");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("photos_v2", null, null, null, null, null, null);
		try {
			while (cur.moveToNext()) {
				PhotoUpload photo = cursorToPhoto(cur);
				writer.write(photo.toString() + "\n");
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Same as dumpPhotos for the uploads table.
	 */
	private void dumpVideos(BufferedWriter writer) throws IOException {
		writer.write("************* HiRes Videos **************\n");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("uploads", null, null, null, null, null, null);
		try {
			while (cur.moveToNext()) {
				UploadTask video = cursorToVideo(cur);
				writer.write(video.toString() + "\n");
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Overwrites db.txt in the app's files directory with all photo rows and then all video rows.
	 * On an IOException the trace is printed and the file is still returned, possibly partly
	 * written; closing the writer a second time in finally has no effect on a writer that is
	 * already closed.
	 */
	public File exportDatabaseLog(Context context) {
		File writeFile = new File(context.getFilesDir(), "db.txt");
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(writeFile));
			writer.newLine();
			dumpPhotos(writer);
			dumpVideos(writer);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(tag, "db log file bytes: " + writeFile.length());
		return writeFile;
	}

	/**
	 * Passes a StaleUploadCleaner built with this helper to the EventsRepository singleton's
	 * applyEventUpdate, which decides when and how it runs.
	 */
	public void scheduleDbTask() {
		EventsRepository.getInstance().applyEventUpdate(new StaleUploadCleaner(this));
	}

	public void addDownload(MediaItem item, long eventId, String albumTitle) {
		// items of type 3 are not downloaded
		if (item.type == 3) {
			return;
		}
		Download download = new Download();
		download.eventId = eventId;
		download.timestamp = item.dateTimeTaken;
		download.size = item.fileSize;
		download.url = Utils.getAssetFileName(item);
		// Example: album "Trip", file name "IMG1" and type 1 give the filename "Trip_IMG1.jpg".
		String filename = albumTitle + "_" + item.fileName;
		switch (item.type) {
		case 1:
			download.type = "type_jpg";
			download.filename = filename + ".jpg";
			break;
		case 2:
			download.type = "type_mp4";
			download.filename = filename + ".mp4";
			break;
		}

		// this check prevents inserting a download into the table twice
		String[] selectionArgs = { download.url };
		// An existing row for the url is left untouched, flags and filename included, and only a
		// log line records the skipped insert.
		long rows = DatabaseUtils.queryNumEntries(getReadableDatabase(), "downloads_table", "url=?", selectionArgs);
		if (rows == 0) {
			ContentValues vals = downloadToValues(download);
			getWritableDatabase().insert("downloads_table", null, vals);
		} else {
			AppLogger.logInfo(tag, "inserting download failed, record already exists: " + download.url);
		}
	}
}
