/*
 * Keeps one SQLite database of media bookkeeping in five tables: photos_v2 for photo uploads,
 * uploads for video uploads, upload_history linking a url to event ids with a completion flag,
 * share_state for per-event sharing time windows, and downloads_table for queued downloads.
 * Private helpers turn model objects into ContentValues and cursor rows back into model objects,
 * and the public methods query, insert, claim, mark and count rows, almost always matching on url.
 * Uploads and downloads follow the same cycle: a row is inserted with its flags at 0, claimed by
 * setting an in-progress flag, then marked with a result, while the reset methods clear
 * in-progress flags that were left set. Share sessions are found by event id and by whether the
 * current time lies inside their window. Callers get the single instance through getInstance.
 */
package com.evlarix.veri.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.model.DownloadItem;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.ShareSession;
import com.evlarix.veri.model.UploadItem;
import com.evlarix.veri.repository.event.EventsRepository;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SQLiteOpenHelper subclass that owns the schema and every read and write. The constructor is
 * private, so getInstance is the only way to create it.
 */
public class PhotoUploadDatabase extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static PhotoUploadDatabase sInstance;
    /**
     * Log tag taken from the runtime class name, used for both Log and VeriLog output.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Schema for video uploads. url is the primary key, so there is one row per url. _id is a
     * plain INTEGER, not a key, and videoToValues never puts it, so rows inserted by this class
     * leave it null. Boolean columns hold 0 or 1 because ContentValues stores Java booleans that
     * way.
     */
    private final String uploadsTableSql = "CREATE TABLE uploads " +
            "(" +
            "_id INTEGER," +
            "url TEXT PRIMARY KEY," +
            "date_taken INTEGER," +
            "is_error BOOL DEFAULT 0," +
            "should_not_retry BOOL DEFAULT 0," +
            "is_uploaded BOOL DEFAULT 0," +
            "is_uploading BOOL DEFAULT 0," +
            "s3_key TEXT," +
            "upload_time INTEGER," +
            "uuid TEXT," +
            "queued_time INTEGER," +
            "error_reason TEXT," +
            "video_filename TEXT" +
            ");";

    /**
     * _id INTEGER PRIMARY KEY aliases the SQLite rowid, so insert returns the new _id.
     * saveShareSession stores that value back into the session.
     */
    private final String shareStateTableSql = "CREATE TABLE share_state " +
            "(" +
            "_id INTEGER PRIMARY KEY," +
            "event_id INTEGER," +
            "start_time INTEGER," +
            "stop_time INTEGER" +
            ");";

    /**
     * Photo upload schema. is_uploadeding is the in-progress flag that every photo query and reset
     * uses, so the column name must match those queries exactly. lat and lon are REAL columns.
     */
    private final String photosTableSql = "CREATE TABLE photos_v2 " +
            "(" +
            "_id INTEGER," +
            "url TEXT PRIMARY KEY," +
            "date_taken INTEGER," +
            "is_error BOOL DEFAULT 0," +
            "is_uploaded BOOL DEFAULT 0," +
            "is_uploadeding BOOL DEFAULT 0," +
            "should_ignore BOOL DEFAULT 0," +
            "ignore_reason TEXT," +
            "user_comment TEXT," +
            "s3_key TEXT," +
            "upload_time INTEGER," +
            "uuid TEXT," +
            "reply BOOL DEFAULT 0," +
            "error_reason TEXT," +
            "asset_type INTEGER," +
            "video_filename TEXT," +
            "lat REAL," +
            "lon REAL" +
            ");";

    /**
     * Has no primary key or unique constraint, so the same url and event pair can be inserted more
     * than once. getPendingEventIds removes the repeats when reading. completed_event_id is used
     * as a 0/1 flag, not as an id.
     */
    private final String uploadHistoryTableSql = "CREATE TABLE upload_history" +
            "(" +
            "_id INTEGER," +
            "url TEXT," +
            "pending_event_id INTEGER," +
            "completed_event_id BOOL DEFAULT 0" +
            ");";

    /**
     * One row per download, keyed by url. The size column is also added by onUpgrade for databases
     * first created at version 6 or 7.
     */
    private final String downloadsTableSql = "CREATE TABLE downloads_table " +
            "(" +
            "_id INTEGER," +
            "url TEXT PRIMARY KEY," +
            "type TEXT," +
            "is_failed BOOL DEFAULT 0," +
            "fail_reason TEXT," +
            "is_downloading BOOL DEFAULT 0," +
            "is_downloaded BOOL DEFAULT 0," +
            "filename TEXT," +
            "event_id INTEGER," +
            "size INTEGER," +
            "timestamp INTEGER" +
            ");";

    private Gson gson;

    /**
     * Database file "photos_database" at schema version 8. Raising the version makes
     * SQLiteOpenHelper call onUpgrade on existing installs the next time the database is opened.
     */
    private PhotoUploadDatabase(Context context) {
        super(context, "photos_database", null, 8);
        gson = new Gson();
    }

    /**
     * Reads each column by name, so column order in the table does not matter. Integer flags
     * become true for any value above 0.
     */
    private DownloadItem downloadFromCursor(Cursor cursor) {
        DownloadItem item = new DownloadItem();

        String url = cursor.getString(cursor.getColumnIndex("url"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        boolean isFailed = cursor.getInt(cursor.getColumnIndex("is_failed")) > 0;
        String failReason = cursor.getString(cursor.getColumnIndex("fail_reason"));
        boolean isDownloading = cursor.getInt(cursor.getColumnIndex("is_downloading")) > 0;
        boolean isDownloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded")) > 0;
        String filename = cursor.getString(cursor.getColumnIndex("filename"));
        long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
        int size = cursor.getInt(cursor.getColumnIndex("size"));

        item.url = url;
        item.timestamp = timestamp;
        item.type = type;
        item.isFailed = isFailed;
        item.failReason = failReason;
        item.isDownloaded = isDownloaded;
        item.filename = filename;
        item.isDownloading = isDownloading;
        item.eventId = eventId;
        item.size = size;
        return item;
    }

    /**
     * The first call builds the helper and immediately logs the share sessions. That opens the
     * database, so onCreate or onUpgrade runs at this point and not later. Any later call ignores
     * its context argument and returns the existing instance.
     */
    public static PhotoUploadDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhotoUploadDatabase(context);
            sInstance.logShareSessions();
        }
        return sInstance;
    }

    /**
     * Writes a header and then the toString of every photos_v2 row, one per line, in the order the
     * query returns them.
     */
    private void dumpPhotos(BufferedWriter writer) throws IOException {
        writer.write("************* Photos **************\n");
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "photos_v2",
                null,
                null,
                null,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            UploadRecord photo = photoFromCursor(cursor);
            writer.write(photo.toString() + "\n");
        }
        cursor.close();
    }

    /**
     * Builds a full row, url included, for the insert in queueDownload. _id is not set.
     */
    private ContentValues downloadToValues(DownloadItem record) {
        ContentValues values = new ContentValues();
        values.put("url", record.url);
        values.put("type", record.type);
        values.put("timestamp", record.timestamp);
        values.put("is_failed", record.isFailed);
        values.put("fail_reason", record.failReason);
        values.put("is_downloading", record.isDownloading);
        values.put("is_downloaded", record.isDownloaded);
        values.put("filename", record.filename);
        values.put("event_id", record.eventId);
        values.put("size", record.size);
        return values;
    }

    /**
     * Leaves out _id, so insert lets SQLite assign it and update keeps the existing one.
     */
    private ContentValues shareStateToValues(ShareSession record) {
        ContentValues values = new ContentValues();
        values.put("event_id", record.eventId);
        values.put("start_time", record.startTime);
        values.put("stop_time", record.stopTime);
        return values;
    }

    /**
     * _id is read with getInt and widened to long, so ids beyond the int range would not come back
     * intact.
     */
    private ShareSession shareStateFromCursor(Cursor cursor) {
        long id = cursor.getInt(cursor.getColumnIndex("_id"));
        long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long stopTime = cursor.getLong(cursor.getColumnIndex("stop_time"));

        ShareSession record = new ShareSession();
        record.id = id;
        record.eventId = eventId;
        record.startTime = startTime;
        record.stopTime = stopTime;

        return record;
    }

    /**
     * Dumps every row of the video uploads table under its own header, using the same
     * one-line-per-record format as dumpPhotos.
     */
    private void dumpUploads(BufferedWriter writer) throws IOException {
        writer.write("************* HiRes Videos **************\n");
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "uploads",
                null,
                null,
                null,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            UploadItem video = videoFromCursor(cursor);
            writer.write(video.toString() + "\n");
        }
        cursor.close();
    }

    /**
     * Holds only the timestamp and status columns. updateDownload therefore leaves url, type,
     * filename, event_id and size as they were.
     */
    private ContentValues downloadStatusValues(DownloadItem record) {
        ContentValues values = new ContentValues();
        values.put("timestamp", record.timestamp);
        values.put("is_failed", record.isFailed);
        values.put("fail_reason", record.failReason);
        values.put("is_downloading", record.isDownloading);
        values.put("is_downloaded", record.isDownloaded);

        return values;
    }

    /**
     * Builds the full photo row, url included. It serves both the insert in savePhoto and the
     * whole-row overwrites in updatePhoto and getPhotosToUpload. _id is not written, so updatedAt
     * is never stored through this path.
     */
    private ContentValues photoToValues(UploadRecord record) {
        ContentValues values = new ContentValues();
        values.put("lat", record.latitude);
        values.put("lon", record.longitude);
        values.put("date_taken", record.dateTaken);
        values.put("is_error", record.isError);
        values.put("is_uploaded", record.isUploaded);
        values.put("is_uploadeding", record.isUploading);
        values.put("url", record.url);
        values.put("should_ignore", record.isIgnored);
        values.put("user_comment", record.userComment);
        values.put("ignore_reason", record.ignoreReason);
        values.put("s3_key", record.s3Key);
        values.put("upload_time", record.uploadTime);
        values.put("uuid", record.uuid);
        values.put("reply", record.isReply);
        values.put("error_reason", record.errorReason);
        values.put("asset_type", record.assetType);
        values.put("video_filename", record.videoFilename);
        values.put("lat", record.latitude);
        values.put("lon", record.longitude);
        return values;
    }

    /**
     * Maps a photos_v2 row back into an UploadRecord. updatedAt comes from the _id column. lat and
     * lon are read with getFloat, so the stored REAL values come back at float precision.
     */
    private UploadRecord photoFromCursor(Cursor cursor) {
        long updatedAt = 0;
        String url = cursor.getString(cursor.getColumnIndex("url"));
        long dateTaken = cursor.getLong(cursor.getColumnIndex("date_taken"));
        String userComment = cursor.getString(cursor.getColumnIndex("user_comment"));
        boolean isUploaded = cursor.getInt(cursor.getColumnIndex("is_uploaded")) > 0;
        boolean isUploading = cursor.getInt(cursor.getColumnIndex("is_uploadeding")) > 0;
        boolean isError = cursor.getInt(cursor.getColumnIndex("is_error")) > 0;
        boolean isIgnored = cursor.getInt(cursor.getColumnIndex("should_ignore")) > 0;
        String ignoreReason = cursor.getString(cursor.getColumnIndex("ignore_reason"));
        updatedAt = cursor.getLong(cursor.getColumnIndex("_id"));
        String s3Key = cursor.getString(cursor.getColumnIndex("s3_key"));
        long uploadTime = cursor.getLong(cursor.getColumnIndex("upload_time"));
        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        boolean isReply = cursor.getInt(cursor.getColumnIndex("reply")) > 0;
        String errorReason = cursor.getString(cursor.getColumnIndex("error_reason"));
        int assetType = cursor.getInt(cursor.getColumnIndex("asset_type"));
        String videoFilename = cursor.getString(cursor.getColumnIndex("video_filename"));
        float longitude = cursor.getFloat(cursor.getColumnIndex("lon"));
        float latitude = cursor.getFloat(cursor.getColumnIndex("lat"));

        UploadRecord photo = new UploadRecord(url, dateTaken);
        photo.updatedAt = updatedAt;
        photo.isError = isError;
        photo.isUploaded = isUploaded;
        photo.isUploading = isUploading;
        photo.latitude = latitude;
        photo.longitude = longitude;
        photo.isIgnored = isIgnored;
        photo.ignoreReason = ignoreReason;
        photo.userComment = userComment;
        photo.s3Key = s3Key;
        photo.uploadTime = uploadTime;
        photo.uuid = uuid;
        photo.isReply = isReply;
        photo.errorReason = errorReason;
        photo.assetType = assetType;
        photo.videoFilename = videoFilename;

        return photo;
    }

    /**
     * Builds the full uploads row, url included. saveVideo and updateVideo use it for both insert
     * and whole-row overwrite.
     */
    private ContentValues videoToValues(UploadItem record) {
        ContentValues values = new ContentValues();
        values.put("url", record.url);
        values.put("date_taken", record.dateTaken);
        values.put("is_uploaded", record.isUploaded);
        values.put("is_uploading", record.isUploading);
        values.put("is_uploaded", record.isUploaded);
        values.put("is_error", record.isError);
        values.put("should_not_retry", record.shouldNotRetry);
        values.put("error_reason", record.errorReason);
        values.put("s3_key", record.s3Key);
        values.put("upload_time", record.uploadTime);
        values.put("video_filename", record.videoFilename);
        values.put("queued_time", record.queuedTime);
        values.put("uuid", record.uuid);
        return values;
    }

    /**
     * Reads an uploads row into an UploadItem, with _id going into id. Flags become true for any
     * value above 0.
     */
    private UploadItem videoFromCursor(Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndex("url"));
        long dateTaken = cursor.getLong(cursor.getColumnIndex("date_taken"));
        boolean isUploaded = cursor.getInt(cursor.getColumnIndex("is_uploaded")) > 0;
        boolean isUploading = cursor.getInt(cursor.getColumnIndex("is_uploading")) > 0;
        boolean isError = cursor.getInt(cursor.getColumnIndex("is_error")) > 0;
        boolean shouldNotRetry = cursor.getInt(cursor.getColumnIndex("should_not_retry")) > 0;
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String s3Key = cursor.getString(cursor.getColumnIndex("s3_key"));
        long uploadTime = cursor.getLong(cursor.getColumnIndex("upload_time"));
        long queuedTime = cursor.getLong(cursor.getColumnIndex("queued_time"));
        String errorReason = cursor.getString(cursor.getColumnIndex("error_reason"));
        String videoFilaneme = cursor.getString(cursor.getColumnIndex("video_filename"));
        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

        UploadItem record = new UploadItem();
        record.url = url;
        record.dateTaken = dateTaken;
        record.isUploaded = isUploaded;
        record.isUploading = isUploading;
        record.isError = isError;
        record.shouldNotRetry = shouldNotRetry;
        record.errorReason = errorReason;
        record.s3Key = s3Key;
        record.uploadTime = uploadTime;
        record.queuedTime = queuedTime;
        record.id = id;
        record.videoFilename = videoFilaneme;
        record.uuid = uuid;
        return record;
    }

    /**
     * Logs every share_state row. It runs once from getInstance and again after every
     * saveShareSession.
     */
    private void logShareSessions() {
        Log.i(tag, "******** share sessions table **********");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "share_state",
                null,
                null,
                null,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            ShareSession state = shareStateFromCursor(cursor);
            Log.i(tag, "Share Session: " + state.id + ", start: " + state.startTime + ", end: " + state.stopTime + ", event: " + state.eventId);
        }
        cursor.close();
    }

    /**
     * Counts upload_history rows for this event whose completion flag is 1. A url recorded twice
     * for the event is counted twice.
     */
    public long countCompletedEvents(long eventId) {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "upload_history", "completed_event_id=? AND pending_event_id=?", new String[]{"1", String.valueOf(eventId)});
    }

    /**
     * An id above -1 means the row already exists and is updated in place. Otherwise a new row is
     * inserted and its rowid is written back into record.id. For example, a new session with id -1
     * is inserted, SQLite returns 5, and both record.id and the return value become 5. Because
     * insert returns -1 on failure, a failed insert leaves the id at -1.
     */
    public long saveShareSession(ShareSession record) {
        VeriLog.logInfo(tag, "update session: " + record.id + ", start: " + record.startTime + ", stop: " + record.stopTime + ", event id: " + record.eventId);

        if (record.id > -1) {
            VeriLog.logInfo(tag, "updating existing");
            SQLiteDatabase updateDb = getWritableDatabase();
            updateDb.update("share_state", shareStateToValues(record), "_id=?", new String[]{String.valueOf(record.id)});
        } else {
            VeriLog.logInfo(tag, "inserting new share session");
            SQLiteDatabase insertDb = getWritableDatabase();
            record.id = insertDb.insert("share_state", null, shareStateToValues(record));
            VeriLog.logInfo(tag, "id: " + record.id);
        }
        logShareSessions();
        return record.id;
    }

    /**
     * Both bounds are exclusive, so a photo taken exactly at startTime or endTime is left out. The
     * map is keyed by url, and since url is the primary key no entry overwrites another.
     */
    public HashMap<String, UploadRecord> getPhotosBetween(long startTime, long endTime) {
        HashMap<String, UploadRecord> photos = new HashMap<>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "photos_v2",
                null,
                "date_taken>? AND date_taken<?",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            UploadRecord record = photoFromCursor(cursor);
            photos.put(record.url, record);
        }
        cursor.close();
        return photos;
    }

    /**
     * Returns every download that is neither in progress nor finished, and marks each one
     * is_downloading=1 so a later call or countPendingDownloads no longer sees it. The returned
     * items already carry isDownloading=true. The per-row begin/end pairs nest inside the outer
     * transaction, so SQLite commits the changes only when the outer endTransaction runs.
     */
    public List<DownloadItem> takePendingDownloads() {
        List<DownloadItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        db.beginTransaction();

        Cursor cursor = db.query(
                "downloads_table",
                null,
                "is_downloading=? AND is_downloaded=?",
                new String[]{"0","0"},
                null,
                null,
                null);

        // Guards against a null cursor. With no cursor, the method commits the empty outer
        // transaction and returns an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DownloadItem item = downloadFromCursor(cursor);
                items.add(item);
                item.isDownloading = true;

                db.beginTransaction();

                ContentValues values = new ContentValues();
                values.put("is_downloading", true);
                db.update("downloads_table", values, "url=?", new String[]{item.url});

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        return items;
    }

    /**
     * Lists the event ids still pending for this url, meaning history rows with completion flag 0.
     * Ids keep the order the query returns them. The contains check drops the repeats that
     * duplicate history rows would produce, using a linear scan.
     */
    public List<Long> getPendingEventIds(String url) {
        SQLiteDatabase db = getReadableDatabase();

        String[] selectionArgs = new String[]{url, "0"};

        List<Long> eventIds = new ArrayList<>();
        Cursor cursor = db.query(
                "upload_history",
                null,
                "url=? AND completed_event_id=?",
                selectionArgs,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            long pendingEventId = cursor.getLong(cursor.getColumnIndex("pending_event_id"));
            if (!eventIds.contains(pendingEventId)) {
                eventIds.add(pendingEventId);
            }
        }
        cursor.close();

        return eventIds;
    }

    /**
     * Collects photos that are not uploaded, not in progress and not ignored, oldest date_taken
     * first. is_error is not part of the filter, so a failed photo becomes eligible again.
     */
    public List<UploadRecord> getPhotosToUpload(boolean gulp) {
        Log.i(tag, "getting photos to uplaod");

        SQLiteDatabase db = getReadableDatabase();

        db.beginTransaction();

        Cursor cursor = db.query(
                "photos_v2",
                null,
                "is_uploaded=? AND is_uploadeding=? AND should_ignore=?",
                new String[]{"0", "0", "0"},
                null,
                null,
                "date_taken ASC");

        ArrayList<UploadRecord> records = new ArrayList<>();

        while (cursor.moveToNext()) {
            UploadRecord record = photoFromCursor(cursor);
            records.add(record);
        }
        cursor.close();

        // When gulp is set, each returned photo is claimed by writing its whole row back with
        // isUploading true, so the next call skips it. Without gulp nothing is claimed, and a
        // repeat call returns the same photos.
        if (gulp) {
            SQLiteDatabase writeDb = getWritableDatabase();

            writeDb.beginTransaction();

            for (UploadRecord record: records) {
                record.isUploading = true;
                writeDb.update("photos_v2", photoToValues(record), "url=?", new String[] {String.valueOf(record.url)});
            }

            writeDb.setTransactionSuccessful();
            writeDb.endTransaction();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(tag, "return " + records.size() + " photos");

        return records;
    }

    /**
     * Reuses the session that is active for this event right now and overwrites its window. If
     * none is active, it saves a new session with id -1 so saveShareSession inserts a row. Because
     * getActiveShareSession deletes all sessions of an event when more than one is active, that
     * case also ends in an insert.
     */
    public void startSharing(long eventId, long startTime, long stopTime) {
        VeriLog.logInfo(tag, "call to start sharing");

        ShareSession session = getActiveShareSession(eventId);
        if (session == null) {
            session = new ShareSession();
            session.id = -1;
        }

        session.eventId = eventId;
        session.startTime = startTime;
        session.stopTime = stopTime;

        saveShareSession(session);
    }

    /**
     * Type 3 assets are never queued. Type 1 gets a .jpg filename and type 2 a .mp4 one. Any other
     * type leaves both type and filename null. For example, eventName "Party" with an asset whose
     * id is 42 and type 1 gives the filename "Party_42.jpg".
     */
    public void queueDownload(Asset asset, long eventId, String eventName) {
        if (asset.type == 3) {
            return;
        }

        DownloadItem item = new DownloadItem();
        item.eventId = eventId;
        item.timestamp = asset.timestamp;
        item.size = asset.size;
        item.url = AppUtils.getMediaFileName(asset);

        String filename = eventName + "_" + asset.id;
        switch (asset.type) {
            case 1 :
                item.type = "type_jpg";
                item.filename = filename + ".jpg";
                break;

            case 2 :
                item.type = "type_mp4";
                item.filename = filename + ".mp4";
                break;

            default :
                break;
        }

        // The url from AppUtils.getMediaFileName is the table key. If it is already present,
        // nothing is inserted, so the first queued copy of an asset is the one kept.
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "downloads_table", "url=?", new String[]{item.url});

        if (count == 0) {
            ContentValues values = downloadToValues(item);
            SQLiteDatabase writeDB = getWritableDatabase();
            writeDB.insert("downloads_table", null, values);
        } else {
            VeriLog.logInfo(tag, "inserting download failed, record already exists: " + item.url);
        }
    }

    /**
     * Writes only the status columns, matched by url. An item whose url is not in the table
     * changes no rows.
     */
    public void updateDownload(DownloadItem item) {
        ContentValues values = downloadStatusValues(item);
        SQLiteDatabase writeDb = getWritableDatabase();
        writeDb.update("downloads_table", values, "url=?", new String[]{item.url});
    }

    /**
     * For a url already present, only date_taken is refreshed, so upload, ignore and error flags
     * keep their stored values. An unknown url is inserted as a full row.
     */
    public void savePhoto(UploadRecord photo) {
        SQLiteDatabase updateDatabase = getWritableDatabase();

        SQLiteDatabase readDatabase = getReadableDatabase();
        long numEntries = DatabaseUtils.queryNumEntries(readDatabase, "photos_v2", "url=?", new String[]{photo.url});

        if (numEntries > 0) {
            VeriLog.logInfo(tag, "found photo in db already, updating timestamp so we don't try to add again: " + photo.toString());
            ContentValues values = new ContentValues();
            values.put("date_taken", photo.dateTaken);
            updateDatabase.update("photos_v2", values, "url=?", new String[]{photo.url});
        } else {
            VeriLog.logInfo(tag, "inserting new photo: " + photo.toString());
            updateDatabase.insert("photos_v2", null, photoToValues(photo));
        }
    }

    /**
     * Records a pending (not completed) event for the url. The completion column keeps its default
     * of 0.
     */
    public void addEventId(String url, long eventId) {
        addEventIdWithCompletion(url, eventId, false);
    }

    /**
     * Always inserts a new history row, even when the same url and event already exist.
     * hasHistoryEntry can tell whether one is already there. completed_event_id is set only when
     * completionStatus is true and otherwise stays 0.
     */
    public void addEventIdWithCompletion(String url, long eventId, boolean completionStatus) {
        VeriLog.logInfo(tag, "adding event id for url: " + url + ", event id: " + eventId + ", completed: " + completionStatus);
        SQLiteDatabase writeDb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("pending_event_id", eventId);

        if (completionStatus) {
            values.put("completed_event_id", true);
        }

        writeDb.insert("upload_history", null, values);
    }

    /**
     * Clears the in-progress flag and sets is_uploaded and is_error from isSuccess. The message
     * replaces error_reason even on success. A failure gives is_uploaded=0 and is_error=1, and
     * since getPhotosToUpload does not filter on is_error, the photo is queued again.
     */
    public void markPhotoUploadResult(String url, boolean isSuccess, String message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_uploadeding", false);
        values.put("is_uploaded", isSuccess);
        values.put("is_error", !isSuccess);
        values.put("error_reason", message);

        db.update("photos_v2", values, "url=?", new String[]{url});
    }

    /**
     * Same result marking for the uploads table, plus should_not_retry. In getVideosPendingUpload,
     * a failure with shouldNotRetry=true gives is_error=1 and should_not_retry=1, which fails the
     * error test and drops the video from the queue. A failure with shouldNotRetry=false leaves it
     * pending.
     */
    public void markVideoUploadResult(String url, boolean isSuccess, String message, boolean shouldNotRetry) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_uploading", false);
        values.put("is_uploaded", isSuccess);
        values.put("is_error", !isSuccess);
        values.put("error_reason", message);
        values.put("should_not_retry", shouldNotRetry);

        db.update("uploads", values, "url=?", new String[]{url});
    }

    /**
     * True if any session row exists for the event, whatever its time window.
     */
    public boolean hasShareSession(Event event) {
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "share_state", "event_id=?", new String[]{String.valueOf(event.id)});
        return count > 0;
    }

    /**
     * True when a row with this url exists. saveVideo uses it to choose between update and insert.
     */
    public boolean hasVideo(UploadItem record) {
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "uploads", "url=?", new String[]{record.url});
        return count > 0;
    }

    /**
     * Counts every download row in any state. count(*) always yields one row, so moveToFirst finds
     * a value even on an empty table.
     */
    public int countDownloads() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from downloads_table", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because url is the primary key.
     */
    public int deletePhoto(String photoUrl) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("photos_v2", "url=?", new String[]{photoUrl});
    }

    /**
     * A session is active when start_time < now < stop_time, both bounds exclusive. For example, a
     * window of 1000 to 2000 is active at now=1500 but not at now=2000.
     */
    public ShareSession getActiveShareSession(long eventId) {
        long now = System.currentTimeMillis();

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "share_state",
                null,
                "event_id=? AND start_time<? AND stop_time>?",
                new String[] {String.valueOf(eventId), String.valueOf(now), String.valueOf(now)},
                null,
                null,
                null);

        // more than one active session for an event is invalid, so all of them are dropped
        if (cursor.getCount() > 1) {
            VeriLog.logError(tag, "more than 1 outstanding share session");
            deleteShareSessions(eventId);
        } else if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            ShareSession state = shareStateFromCursor(cursor);
            cursor.close();
            return state;
        }

        cursor.close();
        return null;
    }

    /**
     * Writes the photo and video dumps to db.txt in the app's files directory, replacing any
     * earlier content. On an IOException the stack trace is printed and the possibly partial file
     * is still returned. try-with-resources closes the writer either way.
     */
    public File dumpDatabaseToFile(Context context) {
        File logFile = new File(context.getFilesDir(),"db.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile))) {

            writer.newLine();
            dumpPhotos(writer);
            dumpUploads(writer);

            writer.flush();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(tag, "db log file bytes: " + logFile.length());
        return logFile;
    }

    /**
     * Upserts by url. An existing row is fully overwritten with the item's values, including its
     * flags.
     */
    public void saveVideo(UploadItem record) {
        SQLiteDatabase db = getWritableDatabase();
        if (hasVideo(record)) {
            VeriLog.logInfo(tag, "upload object already exists, updating instead of inserting");
            db.update("uploads", videoToValues(record), "url=?", new String[]{record.url});
        } else {
            VeriLog.logInfo(tag, "inserting new video: " + record);
            db.insert("uploads", null, videoToValues(record));
        }
    }

    /**
     * Overwrites every stored column of the photo with matching url. A url not in the table
     * changes nothing.
     */
    public void updatePhoto(UploadRecord photo) {
        SQLiteDatabase writableDb = getWritableDatabase();
        writableDb.update("photos_v2", photoToValues(photo), "url=?", new String[]{String.valueOf(photo.url)});
    }

    /**
     * Sets the completion flag on every history row for this url and event, duplicates included.
     * Rewriting url with the same value leaves it unchanged.
     */
    public void markEventCompleted(String url, long eventId) {
        SQLiteDatabase writableDb = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("completed_event_id", true);

        writableDb.update("upload_history", values, "url=? AND pending_event_id=?", new String[]{url, String.valueOf(eventId)});
    }

    /**
     * Uses the same filter as takePendingDownloads, so it counts what the next take would return.
     */
    public long countPendingDownloads() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "downloads_table", "is_downloading=? AND is_downloaded=?", new String[]{"0","0"});
    }

    /**
     * Returns at most one record because url is the primary key. The result is empty when the url
     * is unknown.
     */
    public List<UploadRecord> getPhotosByUrl(String url) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "photos_v2",
                null,
                "url=?",
                new String[]{url},
                null,
                null,
                null);

        ArrayList<UploadRecord> photos = new ArrayList<>();

        while (cursor.moveToNext()) {
            UploadRecord record = photoFromCursor(cursor);
            photos.add(record);
        }
        cursor.close();
        return photos;
    }

    /**
     * Overwrites the whole uploads row matched by url, in-progress and result flags included.
     */
    public void updateVideo(UploadItem video) {
        SQLiteDatabase db = getWritableDatabase();
        db.update("uploads", videoToValues(video), "url=?", new String[]{String.valueOf(video.url)});
    }

    /**
     * Goes through getActiveShareSession, so it has the same side effect of deleting an event's
     * sessions when more than one is active.
     */
    public boolean hasActiveShareSession(long eventId) {
        return getActiveShareSession(eventId) != null;
    }

    /**
     * True for any history row of the url and event, completed or not.
     */
    public boolean hasHistoryEntry(String url, long eventId) {
        SQLiteDatabase db = getReadableDatabase();
        long numEntries = DatabaseUtils.queryNumEntries(db, "upload_history", "url=? AND pending_event_id=?", new String[] { url, String.valueOf(eventId)});
        return numEntries > 0;
    }

    /**
     * Deletes every row of downloads_table, whatever its state.
     */
    public void clearDownloads() {
        SQLiteDatabase db = getReadableDatabase();
        db.delete("downloads_table", null, null);
    }

    /**
     * Removes every session of the event, active or not.
     */
    public void deleteShareSessions(long eventId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("share_state", "event_id=?", new String[] {String.valueOf(eventId)});
    }

    /**
     * Makes the photo eligible for getPhotosToUpload again by clearing uploaded, in-progress and
     * ignore. is_error and error_reason stay as they were, but that filter does not use them.
     */
    public void resetPhotoState(String url) {
        SQLiteDatabase db = getWritableDatabase();
        String[] selectionArgs = new String[]{url};
        ContentValues values = new ContentValues();
        values.put("is_uploaded", false);
        values.put("is_uploadeding", false);
        values.put("should_ignore", false);
        values.put("ignore_reason", "");
        db.update("photos_v2", values, "url=?", selectionArgs);
    }

    /**
     * True only when a history row for this url and event has its completion flag set to 1.
     */
    public boolean hasCompletedEvent(String url, long eventId) {
        SQLiteDatabase db = getReadableDatabase();
        String[] dbValues = new String[]{url, String.valueOf(eventId), "1"};
        return DatabaseUtils.queryNumEntries(db, "upload_history", "url=? AND pending_event_id=? AND completed_event_id=?", dbValues) > 0;
    }

    /**
     * Clears is_downloading on every row that has it set, so takePendingDownloads can hand those
     * rows out again unless they are already marked downloaded.
     */
    public void resetDownloadingFlags() {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("is_downloading", false);

        int rows = db.update("downloads_table", values, "is_downloading=?", new String[]{"1"});

        Log.i(tag, "resetting any downloads stuck as 'downloading'... onClose " + rows + " rows");
    }

    /**
     * Sets the stop time of the active session to now. Because stop_time must be strictly after
     * now to count as active, the session stops being active from then on. With no active session
     * it only logs an error.
     */
    public void stopSharing(long eventId) {
        VeriLog.logInfo(tag, "call to stop sharing");
        ShareSession session = getActiveShareSession(eventId);
        if (session == null) {
            VeriLog.logError(tag, "no outstanding share sessions but call to stop sharing");
        } else {
            session.stopTime = System.currentTimeMillis();
            saveShareSession(session);
        }
    }

    /**
     * Clears the in-progress flag in both photos_v2 and uploads, so stalled photos and videos
     * return to their pending queries. Note that the photo column name is is_uploadeding and the
     * video column is is_uploading.
     */
    public void resetUploadingFlags() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_uploadeding", false);
        int rows = db.update("photos_v2", values, "is_uploadeding=?", new String[]{"1"});
        VeriLog.logInfo(tag, "resetting any uploads stuck as 'is_uploading'... onClose " + rows + " rows");

        ContentValues values2 = new ContentValues();
        values2.put("is_uploading", false);
        rows = db.update("uploads", values2, "is_uploading=?", new String[]{"1"});
        VeriLog.logInfo(tag, "resetting any full res uploads stuck as 'is_uploading'... onClose " + rows + " rows");
    }

    /**
     * Returns every share_state row in the order the query returns them.
     */
    public List<ShareSession> getAllShareSessions() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "share_state",
                null,
                null,
                null,
                null,
                null,
                null);

        ArrayList<ShareSession> sessions = new ArrayList<>();

        while (cursor.moveToNext()) {
            ShareSession session = shareStateFromCursor(cursor);
            sessions.add(session);
        }
        cursor.close();
        return sessions;
    }

    /**
     * Runs asynchronously through the repository callback. Once events are loaded, it deletes all
     * sessions whose event id matches none of them. If the loaded list is empty, every session is
     * deleted. Deleting by event id removes all sessions for that event at once.
     */
    public void pruneOrphanShareSessions() {
        EventsRepository.getInstance().queryEvents(new EventListCallback() {
            @Override
            public void onEventsLoaded(List<Event> events) {
                List<ShareSession> sessions = getAllShareSessions();

                for (ShareSession share : sessions) {
                    boolean hasEvent = false;

                    for (Event event : events) {
                        if (share.eventId == event.id) {
                            hasEvent = true;
                        }
                    }

                    if (!hasEvent) {
                        deleteShareSessions(share.eventId);
                    }
                }
            }
        });
    }

    /**
     * Uses a HashMap with null values as a set of every stored photo url, reading only the url
     * column.
     */
    public HashMap<String, Void> getPhotoUrls() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "photos_v2",
                new String[]{"url"},
                null,
                null,
                null,
                null,
                null);

        HashMap<String, Void> urls = new HashMap<>();
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            urls.put(url, null);
        }
        cursor.close();
        return urls;
    }

    /**
     * Uses the same filter as getPhotosToUpload, so it counts what an unclaimed fetch would
     * return.
     */
    public long countPendingPhotos() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "photos_v2", "is_uploaded=? AND is_uploadeding=? AND should_ignore=?", new String[]{"0", "0", "0"});
    }

    /**
     * Sum of the finished rows from both upload tables.
     */
    public long countAllUploaded() {
        return countUploadedPhotos() + countUploadedVideos();
    }

    public long countUploadedPhotos() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "photos_v2", "is_uploaded=?", new String[]{"1"});
    }

    public long countUploadedVideos() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "uploads", "is_uploaded=?", new String[]{"1"});
    }

    /**
     * Sum of the rows currently in progress in both upload tables.
     */
    public long countAllUploading() {
        return countUploadingPhotos() + countUploadingVideos();
    }

    public long countUploadingPhotos() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "photos_v2", "is_uploadeding=?", new String[]{"1"});
    }

    /**
     * On a fresh install all five tables are created in their current form, and onUpgrade is not
     * called.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(tag, "creating db");
        Log.i(tag, "SQL_CREATE_PHOTO: " + photosTableSql);
        db.execSQL(photosTableSql);
        db.execSQL(uploadsTableSql);
        db.execSQL(shareStateTableSql);
        db.execSQL(downloadsTableSql);
        db.execSQL(uploadHistoryTableSql);
    }

    /**
     * Each block tests oldVersion on its own, so one upgrade runs every step newer than the stored
     * version. For example, from version 5 it creates downloads_table (already with size) and
     * upload_history and skips the ALTER. From version 6 it creates upload_history and adds size.
     * The uploads table is created here only when upgrading from version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        VeriLog.logInfo(tag, "onUpgrade. old version: " + oldVersion + ", new version: " + newVersion);

        if (oldVersion == 1) {
            db.execSQL(uploadsTableSql);
        }

        if (oldVersion < 4) {
            db.execSQL(shareStateTableSql);
            db.execSQL(photosTableSql);
        }

        if (oldVersion < 6) {
            db.execSQL(downloadsTableSql);
        }

        if (oldVersion < 7) {
            db.execSQL(uploadHistoryTableSql);
        }

        // a downloads table created above already has the size column
        if (oldVersion >= 6 && oldVersion < 8) {
            VeriLog.logInfo(tag, "updating downloads table");
            db.execSQL("ALTER TABLE downloads_table ADD COLUMN size INTEGER");
        }
    }

    /**
     * Counts video rows that are currently marked in progress.
     */
    public long countUploadingVideos() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "uploads", "is_uploading=?", new String[] { "1"});
    }

    /**
     * Returns the video rows that have both should_not_retry=1 and is_error=1. Any exception is
     * logged and the records gathered so far are returned.
     */
    public List<UploadItem> getVideosWaitingFullUpload() {
        List<UploadItem> records = new ArrayList<>();

        try {
            SQLiteDatabase db = getReadableDatabase();


            String qry = "should_not_retry =? AND is_error=?";
            VeriLog.logInfo(tag, "SQL QUERY: " + qry);

            Cursor cursor = db.query(
                    "uploads",
                    null,
                    qry,
                    new String[]{"1", "1"},
                    null,
                    null,
                    null);

            while (cursor.moveToNext()) {
                UploadItem record = videoFromCursor(cursor);
                records.add(record);
            }
            cursor.close();
        } catch (Exception e) {
            VeriLog.logInfo(tag, "getAllVideosWaitingFullUpload() - "+e.getLocalizedMessage());
        }

        return records;
    }

    /**
     * Returns videos that are not uploaded, have either no error or are allowed to retry, and are
     * either not in progress or were queued before a cutoff. Rows stuck in progress past the
     * cutoff are therefore handed out again.
     */
    public List<UploadItem> getVideosPendingUpload() {
        List<UploadItem> records = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            // The cutoff is 15 minutes before now, that is 1000*60*15 = 900,000 ms earlier.
            double before = System.currentTimeMillis() - (1000 * 60 * 15);

            String qry = "is_uploaded = 0 AND ( is_error = 0 OR should_not_retry = 0 ) AND ( is_uploading = 0 OR queued_time < ?);";
            VeriLog.logInfo(tag, "SQL QUERY: " + qry);

            cursor = db.query(
                    "uploads",
                    null,
                    qry,
                    new String[]{before + ""},
                    null,
                    null,
                    null);

            while (cursor.moveToNext()) {
                UploadItem record = videoFromCursor(cursor);

                // Rows without a uuid are logged and left out of the result, so they are never
                // returned while their uuid stays null.
                if (record.uuid == null) {
                    VeriLog.logError(tag, "found full res vid object in db with null uuid: " + record.url);
                } else {
                    records.add(record);
                }
            }
        } catch (Exception e) {
            VeriLog.logInfo(tag, "getAllVideosWaitingFullUpload() - "+e.getLocalizedMessage());
        } finally {
            // The finally block closes the cursor whether the loop finishes or an exception is
            // caught.
            if (cursor != null) {
                cursor.close();
            }
        }

        return records;
    }
}
