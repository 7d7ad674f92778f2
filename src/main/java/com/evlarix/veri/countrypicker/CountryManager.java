/*
 * Builds, once per process, a name-sorted list of countries from string resources and answers
 * lookups against it. The first Context passed to getInstance drives loading; later ones are
 * ignored. Loading reads the invalid codes first, then "dial,code" pairs into two maps, then a
 * Base64 JSON object of code to name, so each CountryInfo can take its dial code and invalid flag
 * from the maps built before it. The dial-code checks use those same maps.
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

public class CountryManager implements CountryLookup, Comparator<CountryInfo> {

	private List<CountryInfo> countries;
	/**
	 * Used as a set of codes; every value is null.
	 */
	HashMap<String, Void> invalidCodes = new HashMap<String, Void>();
	HashMap<String, Integer> dialCodes = new HashMap<String, Integer>();
	/**
	 * Reverse map; when two entries share a dial code, the later one wins.
	 */
	HashMap<Integer, String> codesByDialCode = new HashMap<Integer, String>();
	private static CountryManager instance;
	/**
	 * When true, countries absent from the dial-code list are still added, with dial code 1.
	 */
	boolean includeUnlisted = true;

	private CountryManager(Context c) {
		loadData(c);
	}

	public static CountryManager getInstance(Context c) {
		if (instance == null) {
			instance = new CountryManager(c);
		}
		return instance;
	}

	private void loadData(Context c) {
		String[] invalidCodesArray = c.getResources().getStringArray(R.array.InvalidCountries);

		for (int i = 0; i < invalidCodesArray.length; i++) {
			String code = invalidCodesArray[i];
			invalidCodes.put(code, null);
		}

		if (countries == null) {
			try {
				String countryData;
				// load dial code map
				for (String entry : c.getResources().getStringArray(R.array.CountryCodes)) {
					// Each entry is "dial,code": for "44,GB", dialCodes gets GB to 44 and
					// codesByDialCode 44 to GB. A non-numeric dial part throws and stops the rest
					// of loading.
					String[] entryParts = entry.split(",");
					String countryCode = entryParts[1];
					int dialCode = Integer.valueOf(entryParts[0]);
					dialCodes.put(countryCode, dialCode);
					codesByDialCode.put(dialCode, countryCode);
				}

				// load the actual countries
				countries = new ArrayList<CountryInfo>();

				countryData = loadCountriesJson(c);
				JSONObject countryObject = new JSONObject(countryData);
				Iterator countryKeys = countryObject.keys();
				while (countryKeys.hasNext()) {
					String countryCode = (String) countryKeys.next();
					CountryInfo info = new CountryInfo();
					info.setCode(countryCode);
					info.setName(countryObject.getString(countryCode));
					if (dialCodes.containsKey(countryCode)) {
						if (invalidCodes.containsKey(info.getCode())) {
							info.setInvalid(true);
						} else {
							info.setInvalid(false);
						}
						info.setDialCode(dialCodes.get(countryCode));
						countries.add(info);
					} else {
						if (includeUnlisted) {
							// Unlisted countries keep the default invalid value of false.
							info.setDialCode(1);
							countries.add(info);
						}
					}
				}

				// Uses compare below, which is case-sensitive String order of names.
				Collections.sort(countries, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// The country list is stored as Base64-encoded JSON in a string resource
	private static String loadCountriesJson(Context c) throws UnsupportedEncodingException {
		String countryData = c.getResources().getString(R.string.countries);

		byte[] b = Base64.decode(countryData, Base64.DEFAULT);
		return new String(b, "UTF-8");
	}

	@Override
	public int compare(CountryInfo lhs, CountryInfo rhs) {
		return compareByName(lhs, rhs);
	}

	public int compareByName(CountryInfo lhs, CountryInfo rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

	@Override
	public CountryInfo findByCode(String code) {
		for (CountryInfo country : countries) {
			if (country.getCode().equals(code)) {
				return country;
			}
		}
		return null;
	}

	/**
	 * Returns the shared list itself, so a caller that changes it changes it for every user of the
	 * singleton.
	 */
	public List<CountryInfo> getCountries() {
		return countries;
	}

	/**
	 * The ISO code a dial code belongs to, or null for an unknown dial code.
	 */
	public String getCodeForDialCode(int dialCode) {
		return codesByDialCode.get(dialCode);
	}

	@Override
	public boolean isDialCodeAllowed(int dialCode) {
		String code = codesByDialCode.get(dialCode);
		return !invalidCodes.containsKey(code);
	}

}
