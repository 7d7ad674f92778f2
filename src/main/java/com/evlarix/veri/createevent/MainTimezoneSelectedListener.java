/*
 * Handles picks in the date fragment's main timezone spinner. The selected string goes to
 * viewModel2.selectEventType and is shown in timezoneTv. The fragment repositions this spinner
 * from getTypeEvent.
 */
package com.evlarix.veri.createevent;

import android.view.View;
import android.widget.AdapterView;

class MainTimezoneSelectedListener implements AdapterView.OnItemSelectedListener {
    final CreateEventDateFragment fragment;

    MainTimezoneSelectedListener(CreateEventDateFragment hostFragment) {
        fragment = hostFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        fragment.viewModel2.selectEventType(((String) adapterView.getSelectedItem()));
        fragment.timezoneTv.setText((String) adapterView.getSelectedItem());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}
}
