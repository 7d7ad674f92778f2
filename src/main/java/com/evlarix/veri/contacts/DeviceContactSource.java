package com.evlarix.veri.contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.countrypicker.CountryInfo;
import com.evlarix.veri.countrypicker.CountryManager;
import com.evlarix.veri.model.ContactEntry;
import com.evlarix.veri.repository.TaggedValue;

import java.util.List;

/**
 * The device address book as the guest list and invite screens see it. Phone contacts are
 * numbers in the "00" + E.164 form, marked valid when their country can be chosen.
 */
public class DeviceContactSource implements ContactsRepository {

    private final ContactsProvider provider;
    private final CountryManager countryManager;
    private final String region;

    public DeviceContactSource(ContactsProvider provider, CountryManager countryManager, String region) {
        this.provider = provider;
        this.countryManager = countryManager;
        this.region = region;
    }

    @Override
    public List<ContactEntry> getEmailContacts() {
        return provider.getEmailContacts();
    }

    /**
     * True when the stored number's calling code belongs to a country that can be chosen.
     */
    @Override
    public boolean isCountryAllowed(String phoneNumber) {
        String code = PhoneUtils.getCountryCode(phoneNumber);
        return !code.isEmpty() && countryManager.isDialCodeAllowed(Integer.parseInt(code));
    }

    @Override
    public List<ContactEntry> getPhoneContacts() {
        CountryInfo country = countryManager.findByCode(region);
        String dialCode = country != null ? String.valueOf(country.getDialCode()) : "";
        List<ContactEntry> contacts = provider.getPhoneContacts(region, dialCode);
        for (ContactEntry contact : contacts) {
            contact.valid = isCountryAllowed(contact.phone);
        }
        return contacts;
    }

    /**
     * True for a valid phone number.
     */
    @Override
    public boolean isValidPhone(String phoneNumber) {
        return PhoneUtils.isValidPhone(phoneNumber);
    }

    @Override
    public String getDefaultRegion() {
        return region;
    }

    /**
     * True for a valid e-mail address.
     */
    @Override
    public boolean isValidEmail(String email) {
        return PhoneUtils.isValidEmail(email);
    }

    @Override
    public LiveData<TaggedValue<List<ContactEntry>>> getEmailContactsLiveData() {
        MutableLiveData<TaggedValue<List<ContactEntry>>> result = new MutableLiveData<>();
        result.setValue(new TaggedValue<>(1, getEmailContacts(), null));
        return result;
    }

    @Override
    public LiveData<TaggedValue<List<ContactEntry>>> getPhoneContactsLiveData() {
        MutableLiveData<TaggedValue<List<ContactEntry>>> result = new MutableLiveData<>();
        result.setValue(new TaggedValue<>(1, getPhoneContacts(), null));
        return result;
    }
}
