/*
 * Keeps the date fragment's calendar and tab sliders in step with viewModel2's date changes. Each
 * DateChange first moves the calendar to timeMillis. changeType 0 then shows the start slider and
 * 1 the end slider.
 */
package com.evlarix.veri.createevent;

import android.view.View;

import androidx.lifecycle.Observer;

import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel;

class EventDateObserver implements Observer<CreateEventViewModel.DateChange> {

    final CreateEventDateFragment fragment;

    EventDateObserver(CreateEventDateFragment hostFragment) {
        fragment = hostFragment;
    }

    @Override
    public void onChanged(CreateEventViewModel.DateChange dateChange) {
        fragment.calendarView.setDate(dateChange.timeMillis);

        // Any other changeType leaves both sliders as they were; only the calendar moves.
        switch (dateChange.changeType) {
            case 0:
                //show the start tab selected, hide end tab
                fragment.startSlider.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps both tab layouts the same size when the
                // selection switches.
                fragment.endSlider.setVisibility(View.INVISIBLE);
                break;

            case 1:
                //show the end tab selected, hide start tab
                fragment.startSlider.setVisibility(View.INVISIBLE);
                fragment.endSlider.setVisibility(View.VISIBLE);
                break;
        }
    }
}
