/*
 * A content provider registered under the media store authority so tests control what the device's
 * media store holds. install resets the shared lists, records one row per photo file and registers
 * the provider. query serves those rows for the external images uri, or one saved file's row for
 * an images uri ending in a number. insert creates a new file under dir and links the returned uri
 * to an output stream on that file, so whatever the app writes through the resolver lands there.
 * The lists are static and shared by every instance, so tests call install first to start clean.
 */
package com.evlarix.veri.photosfeed;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlarix.veri.DeviceContentProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for a test: photos on the phone, and the files a download inserts. */
public class DeviceMedia extends DeviceContentProvider {
    static final List<Object[]> photos = new ArrayList<>();
    public static final List<File> saved = new ArrayList<>();
    static File dir;

    /** Registers the provider with one photo row per file: {_id, datetaken, _data}. */
    public static void install(File folder, File... photoFiles) {
        photos.clear();
        saved.clear();
        dir = folder;
        long id = 1;
        for (File f : photoFiles) {
            // The datetaken value is the file's modified time minus its id, so files with the same
            // modified time still get distinct values, for example one and two milliseconds
            // earlier for ids 1 and 2.
            photos.add(new Object[]{id, f.lastModified() - id, f.getAbsolutePath()});
            id++;
        }
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "datetaken", "_data"});
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            for (Object[] row : photos) {
                cursor.addRow(row);
            }
        } else if (uri.getPathSegments().contains("images") && uri.getLastPathSegment().matches("\\d+")) {
            // The last segment is the index that insert appended: the first insert returns a uri
            // ending in 0, and querying it reads saved.get(0).
            File f = saved.get(Integer.parseInt(uri.getLastPathSegment()));
            cursor.addRow(new Object[]{uri.getLastPathSegment(), 0, f.getAbsolutePath()});
        }
        return cursor;
    }

    /** The new row's file is where the resolver writes what the app streams to the row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The index in the name keeps two inserts with the same display name from sharing a file.
        File file = new File(dir, "saved_" + saved.size() + "_" + values.getAsString("_display_name"));
        saved.add(file);
        Uri row = uri.buildUpon().appendPath(String.valueOf(saved.size() - 1)).build();
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }
}
