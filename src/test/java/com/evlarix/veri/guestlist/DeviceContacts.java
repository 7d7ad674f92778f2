package com.evlarix.veri.guestlist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The device address book for a test: the contacts provider's phone and e-mail rows. */
public class DeviceContacts extends ContentProvider {
    static final List<String[]> phones = new ArrayList<>();
    static final List<String[]> emails = new ArrayList<>();

    /** Registers the provider with the given rows: {name, number} and {name, email}. */
    public static void install(String[][] phoneRows, String[][] emailRows) {
        phones.clear();
        emails.clear();
        phones.addAll(java.util.Arrays.asList(phoneRows));
        emails.addAll(java.util.Arrays.asList(emailRows));
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Phone.NUMBER and Email.DATA are both the "data1" column
        MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "display_name", "data1"});
        List<String[]> rows = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? phones : emails;
        int id = 1;
        for (String[] row : rows) {
            cursor.addRow(new Object[]{id++, row[0], row[1]});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
