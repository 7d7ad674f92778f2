/*
 * Builds the country list once, in a lazily created single instance, from three resources: a
 * string array of invalid codes, a string array of "dialCode,countryCode" entries, and a Base64
 * string holding a JSON object that maps country codes to names. Each JSON key becomes a Country.
 * It gets its dial code from the entries and is marked unavailable if its code is in the invalid
 * list. Keys with no entry are still added, with dial code 1, while includeUnlisted is true. The
 * list is sorted by name. The dial-code maps also answer isAvailable.
 */
package com.evlarix.veri.countrypicker;

import android.content.Context;
import android.util.Base64;

import com.evlarix.veri.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Helper class used to populate the Country List. This class decodes the
 * Base64-encoded JSON string resource to populate the country list.
 */
public class CountryLoader implements CountryRepository, Comparator<Country> {

    /**
     * Created by the first getInstance call from the Context passed there; later calls return it
     * and ignore their argument.
     */
    private static CountryLoader instance;
    private List<Country> countries;
    /**
     * Used as a set: only the keys are read, and every value is null.
     */
    HashMap<String, Void> invalidCountries = new HashMap<>();
    HashMap<String, Integer> dialCodesByCountry = new HashMap<>();
    HashMap<Integer, String> countriesByDialCode = new HashMap<>();
    boolean includeUnlisted = true;


    private CountryLoader(Context context) {
        loadCountries(context);
    }

    public static CountryLoader getInstance(Context context) {
        if (null == instance) {
            instance = new CountryLoader(context);
        }
        return instance;
    }

    private void loadCountries(Context context) {
        String[] invalids = context.getResources().getStringArray(R.array.InvalidCountries);
        for(int i=0; i<invalids.length; ++i)
            invalidCountries.put(invalids[i], null);

        if (null == this.countries) {
            try {
                String[] entries = context.getResources().getStringArray(R.array.CountryCodes);
                for (int i=0; i<entries.length; ++i) {
                    // The first comma-separated part is the dial code and the second the country
                    // code, so "49,DE" maps DE to 49 and 49 to DE. When several countries share a
                    // dial code, countriesByDialCode keeps only the last one.
                    String [] entry = entries[i].split(",");
                    String country = entry[1];
                    // A non-numeric dial code, or an entry without a comma, throws here. The catch
                    // below then leaves countries null.
                    int dialCode = Integer.valueOf(entry[0]);
                    dialCodesByCountry.put(country, dialCode);
                    countriesByDialCode.put(dialCode, country);
                }

                // The list is assigned before the JSON is parsed, so a later failure leaves a
                // partly filled list that getCountries still returns.
                this.countries = new ArrayList<>();
                String jsonString = readCountriesJson(context);
                JSONObject countriesObject = new JSONObject(jsonString);
                Iterator<String> names = countriesObject.keys();

                while(names.hasNext()) {
                    String key = names.next();

                    Country country = new Country();
                    country.setCode(key);
                    country.setName(countriesObject.getString(key));
                    // Only keys that have a dial-code entry can be marked unavailable; an unlisted
                    // key keeps the default false even if its code is in the invalid list.
                    if (dialCodesByCountry.containsKey(key)) {
                        if (invalidCountries.containsKey(country.getCode()))
                            country.setUnavailable(true);
                        else
                            country.setUnavailable(false);
                        country.setDialCode(dialCodesByCountry.get(key));
                        countries.add(country);
                    } else if (includeUnlisted) {
                        country.setDialCode(1);
                        countries.add(country);
                    }
                }
                // Sorted with this loader as the comparator, that is by name through
                // String.compareTo, which is case-sensitive.
                Collections.sort(countries, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Base64-decodes the resource string and reads the bytes as UTF-8. A malformed Base64 string
     * makes Base64.decode throw IllegalArgumentException, which the catch in loadCountries
     * handles.
     */
    private static String readCountriesJson(Context context) throws UnsupportedEncodingException {
        String countriesString = context.getResources().getString(R.string.countries);
        byte[] countries = Base64.decode(countriesString, Base64.DEFAULT);
        return new String(countries, "UTF-8");
    }

    @Override
    public int compare(Country country, Country country1) {
        return country.getName().compareTo(country1.getName());
    }

    @Override
    public Country findCountryByCode(String code) {
        // Linear search over the name-sorted list; it returns null when no code matches exactly,
        // and the match is case-sensitive.
        for (Country country : countries) {
            if (country.getCode().equals(code)) {
                return country;
            }
        }
        return null;
    }

    public List<Country> getCountries() {
        return countries;
    }

    @Override
    public boolean isAvailable(int code) {
        // A dial code with no entry gives a null country code, which is never in the invalid set,
        // so such a code counts as available.
        String countryCode = countriesByDialCode.get(code);
        return !invalidCountries.containsKey(countryCode);
    }
}
