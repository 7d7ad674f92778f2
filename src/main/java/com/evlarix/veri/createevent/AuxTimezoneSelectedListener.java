/*
 * Mirrors each pick in the date fragment's second timezone spinner into viewModel2 through
 * setTimeZone, and copies the same text into otherTimezoneTv. Clearing the selection changes
 * nothing.
 */
package com.evlarix.veri.createevent;

import android.view.View;
import android.widget.AdapterView;

class AuxTimezoneSelectedListener implements AdapterView.OnItemSelectedListener {

    final CreateEventDateFragment fragment;

    AuxTimezoneSelectedListener(CreateEventDateFragment hostFragment) {
        fragment = hostFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The item is read from the spinner rather than from position i, and cast to String.
        fragment.viewModel2.setTimeZone(((String) adapterView.getSelectedItem()));
        fragment.otherTimezoneTv.setText((String) adapterView.getSelectedItem());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }

}
