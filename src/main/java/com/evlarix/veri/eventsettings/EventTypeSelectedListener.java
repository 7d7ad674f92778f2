/*
 * Forwards the event type chosen in the fragment's typeSpinner to the view model through
 * selectEventType.
 */
package com.evlarix.veri.eventsettings;

import android.view.View;
import android.widget.AdapterView;

import com.evlarix.veri.eventsettings.edit.EditEventSettingsViewModel;
import com.evlarix.veri.viewmodel.ListItem;

class EventTypeSelectedListener implements AdapterView.OnItemSelectedListener {

    final EditEventSettingsFragment fragment;

    EventTypeSelectedListener(EditEventSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the spinner's selected item rather than using position; the cast holds because
        // typeAdapter only holds ListItem objects.
        ListItem selected = (ListItem) fragment.typeSpinner.getSelectedItem();
        ((EditEventSettingsViewModel)fragment.viewModel).selectEventType(selected);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
