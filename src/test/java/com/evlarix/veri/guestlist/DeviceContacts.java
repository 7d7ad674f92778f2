package com.evlarix.veri.guestlist;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evlarix.veri.DeviceContentProvider;

import org.robolectric.Robolectric;

/** The device address book for a test: the contacts provider's phone and e-mail rows. */
public class DeviceContacts extends DeviceContentProvider {
    private static String[][] phones;
    private static String[][] emails;

    /** Registers the provider with the given rows: {name, number} and {name, email}. */
    public static void install(String[][] phoneRows, String[][] emailRows) {
        phones = phoneRows;
        emails = emailRows;
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Phone.NUMBER and Email.DATA are both the "data1" column
        MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "display_name", "data1"});
        String[][] rows = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? phones : emails;
        int id = 1;
        for (String[] row : rows) {
            cursor.addRow(new Object[]{id++, row[0], row[1]});
        }
        return cursor;
    }
}
