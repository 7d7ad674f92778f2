package com.evlarix.veri.countrypicker;

/**
 * Implemented by users of the picker to receive the chosen country.
 */
public interface CountrySelectionListener {
    /**
     * Handler to be triggered when user selects a Country from the list.
     *
     * @param country Selected Country Object.
     *                {@see Country}
     */
    void onCountrySelected(Country country);
}
