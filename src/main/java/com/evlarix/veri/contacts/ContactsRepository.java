/*
 * Contract for the app's contact data: email and phone lists, returned directly or as LiveData
 * wrapping a TaggedValue, plus checks on phone numbers, emails and whether a number's country is
 * allowed.
 */
package com.evlarix.veri.contacts;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.model.ContactEntry;
import com.evlarix.veri.repository.TaggedValue;

import java.util.List;

public interface ContactsRepository {

    List<ContactEntry> getEmailContacts();

    boolean isCountryAllowed(String phoneNumber);

    List<ContactEntry> getPhoneContacts();

    boolean isValidPhone(String phoneNumber);

    String getDefaultRegion();

    boolean isValidEmail(String email);

    LiveData<TaggedValue<List<ContactEntry>>> getEmailContactsLiveData();

    LiveData<TaggedValue<List<ContactEntry>>> getPhoneContactsLiveData();
}
