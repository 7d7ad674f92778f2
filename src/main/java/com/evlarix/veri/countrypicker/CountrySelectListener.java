package com.evlarix.veri.countrypicker;

/**
 * Receives the country tapped in CountryPickerDialog, only if a listener was set.
 */
public interface CountrySelectListener {
	void onSelectCountry(CountryInfo country);
}
