/*
 * Looks up a country by its code and checks whether a dial code is available.
 */
package com.evlarix.veri.countrypicker;

public interface CountryRepository {
    Country findCountryByCode(String code);
    boolean isAvailable(int code);
}
