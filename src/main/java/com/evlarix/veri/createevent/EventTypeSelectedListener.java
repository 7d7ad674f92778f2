/*
 * Handles picks in CreateEventTypeFragment's type spinner. It stores the chosen EventType in the
 * view model and shows a free-text field with the keyboard only for a type named other.
 */
package com.evlarix.veri.createevent;

import android.view.View;
import android.widget.AdapterView;

import com.evlarix.veri.model.EventType;

class EventTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final CreateEventTypeFragment fragment;

    EventTypeSelectedListener(CreateEventTypeFragment hostFragment) {
        fragment = hostFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Position i indexes typeItems directly, so that list must match the spinner's adapter
        // order.
        EventType eventType = fragment.typeItems.get(i);
        fragment.viewModel.setEventType(eventType);

        // The match ignores case, so Other or OTHER also opens the field.
        if (eventType.name.equalsIgnoreCase("other")) {
            fragment.otherTypeLayout.setVisibility(View.VISIBLE);
            fragment.otherTypeEditText.requestFocus();
            fragment.showKeyboard(fragment.otherTypeEditText);
        } else {
            fragment.otherTypeLayout.setVisibility(View.GONE);
            fragment.hideKeyboard();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
