/*
 * Read-only queries over country data: lookup by code and dial-code checks.
 */
package com.evlarix.veri.countrypicker;

public interface CountryLookup {

	public CountryInfo findByCode(String code);

	public boolean isDialCodeAllowed(int dialCode);
}
