package com.evlarix.veri.contacts;

import android.telephony.PhoneNumberUtils;
import android.util.Patterns;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.countrypicker.CountryManager;
import com.evlarix.veri.model.ContactEntry;

import java.util.Locale;

/**
 * Phone and e-mail helpers. Phone numbers are stored and sent as "00" + the E.164 digits, for
 * example "00447700900000".
 */
public class PhoneUtils {

    /**
     * Returns null when the address is not an e-mail address.
     */
    public static ContactEntry createEmailContact(String name, String email) {
        if (email == null || !isValidEmail(email.trim())) {
            return null;
        }
        ContactEntry entry = new ContactEntry();
        entry.name = name != null ? name : "";
        entry.email = email.trim();
        entry.valid = true;
        return entry;
    }

    /**
     * A number without an international prefix is read in defaultRegion; if it still can't be
     * read, countryCode is put in front of its digits.
     */
    public static ContactEntry createPhoneContact(String name, String number, String defaultRegion, String countryCode) {
        ContactEntry entry = new ContactEntry();
        entry.name = name;
        String phone = normalizePhone(number, defaultRegion);
        if (!phone.startsWith("00")) {
            phone = "00" + countryCode + (phone.startsWith("0") ? phone.substring(1) : phone);
        }
        entry.phone = phone;
        entry.valid = true;
        return entry;
    }

    public static String normalizePhone(String input, String region) {
        String e164 = PhoneNumberUtils.formatNumberToE164(input, region);
        if (e164 == null) {
            // not a number of the region: keep what can be dialled, "+" as "00"
            return PhoneNumberUtils.stripSeparators(input).replace("+", "00").replaceAll("[^\\d]", "");
        }
        return "00" + e164.substring(1);
    }

    /**
     * "00447700900000" gives "+44 7700 900000".
     */
    public static String formatForDisplay(String normalized) {
        if (normalized == null || !normalized.startsWith("00")) {
            return normalized;
        }
        String international = "+" + normalized.substring(2);
        String formatted = PhoneNumberUtils.formatNumber(international, Locale.getDefault().getCountry());
        return formatted != null ? formatted : international;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for a stored number ("00" + E.164 digits) that is a valid phone number.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.startsWith("00")
                && PhoneNumberUtils.formatNumberToE164("+" + phone.substring(2), "US") != null;
    }

    /**
     * The calling code of a stored number, e.g. "44" for "00447700900000"; "" if none is known.
     * Calling codes are prefix-free, so the first known one of 1 to 3 digits is the code.
     */
    public static String getCountryCode(String phone) {
        if (phone == null || !phone.startsWith("00")) {
            return "";
        }
        CountryManager countries = CountryManager.getInstance(VeriApplication.getAppContext());
        for (int len = 1; len <= 3 && phone.length() > 2 + len; len++) {
            String code = phone.substring(2, 2 + len);
            if (countries.getCodeForDialCode(Integer.parseInt(code)) != null) {
                return code;
            }
        }
        return "";
    }

    public static String getNationalNumber(String phone) {
        if (phone == null) {
            return "";
        }
        String code = getCountryCode(phone);
        return code.isEmpty() ? phone : phone.substring(2 + code.length());
    }
}
