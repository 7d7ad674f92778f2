/*
 * Contract for reading contacts as ContactEntry lists; phone lookups also take a default region
 * and a country code.
 */
package com.evlarix.veri.contacts;

import com.evlarix.veri.model.ContactEntry;

import java.util.List;

public interface ContactsProvider {
    List<ContactEntry> getEmailContacts();

    List<ContactEntry> getPhoneContacts(String defaultRegion, String countryCode);
}
