/*
 * Reads device contacts through the ContentResolver and turns rows into ContactEntry objects with
 * PhoneUtils. Email rows drop repeated email-and-name pairs, and phone rows are skipped when they
 * have no usable name or number. Each method opens and closes its own cursor and returns an empty
 * list when the query gives none.
 */
package com.evlarix.veri.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evlarix.veri.model.ContactEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceContactsProvider implements ContactsProvider {
    final String tag = "VeriContactsProvider";
    Context ctx;

    public DeviceContactsProvider(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public List<ContactEntry> getEmailContacts() {
        List<ContactEntry> contactList = new ArrayList<>();
        // Holds the email-and-name keys already seen, so each combination is offered to PhoneUtils
        // once.
        Set<String> keys = new HashSet<>();
        Cursor cursor = null;

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA};

        cursor = ctx.getContentResolver().
                query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                        null, null, null);

        if (cursor != null) {
            try {
                final int colName = cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                final int coEmail = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);


                while (cursor.moveToNext()) {
                    String name = cursor.getString(colName);
                    String email = cursor.getString(coEmail);
                    String key = email + "_" + name;

                    if (!keys.contains(key)) {
                        keys.add(key);
                        ContactEntry entry = PhoneUtils.createEmailContact(name, email);
                        // PhoneUtils can reject a contact by returning null; that row is dropped,
                        // but its key stays recorded.
                        if (entry != null) {
                            contactList.add(entry);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return contactList;
    }

    @Override
    public List<ContactEntry> getPhoneContacts(String defaultRegion, String countryCode) {
        // A null projection fetches every column, and the name and number columns are looked up by
        // name on each row.
        Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        List<ContactEntry> contacts = new ArrayList<>();
        if (phones == null) {
            return contacts;
        }

        try {
        while (phones.moveToNext())
        {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if(name == null || name.trim().isEmpty()){
                continue;
            }

            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // With a null or empty countryCode every row is skipped, so the list comes back empty.
            // Unlike the email list, no duplicates are removed here.
            if(phoneNumber == null || TextUtils.isEmpty(countryCode)) {
                continue;
            }

            ContactEntry entry = PhoneUtils.createPhoneContact(name, phoneNumber, defaultRegion, countryCode);
            contacts.add(entry);
        }
        } finally {
            phones.close();
        }

        return contacts;
    }
}
