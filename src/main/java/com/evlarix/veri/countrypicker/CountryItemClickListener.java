/*
 * Passes a tap on the picker list to the dialog's selection listener as the Country at the tapped
 * position; while the dialog has no listener, taps do nothing.
 */
package com.evlarix.veri.countrypicker;

import android.view.View;
import android.widget.AdapterView;

/**
 * Notifies the dialog's listener of the country that was clicked.
 */
class CountryItemClickListener implements AdapterView.OnItemClickListener {
    final CountryPickerDialog dialog;

    CountryItemClickListener(CountryPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        CountrySelectionListener listener = dialog.listener;
        if (listener != null) {
            // The row position is used directly as an index into filteredCountries, so that list
            // must be in the same order as the rows the list view shows.
            Country country = dialog.filteredCountries.get(position);
            listener.onCountrySelected(country);
        }
    }
}
