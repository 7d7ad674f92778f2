/*
 * Forwards each day the user taps in the date fragment's CalendarView to viewModel2.setDate. The
 * month is passed on zero-based, as CalendarView reports it.
 */
package com.evlarix.veri.createevent;

import android.widget.CalendarView;

class CalendarDateChangeListener implements CalendarView.OnDateChangeListener {

    final CreateEventDateFragment fragment;

    CalendarDateChangeListener(CreateEventDateFragment hostFragment) {
        fragment = hostFragment;
    }

    @Override
    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
        fragment.viewModel2.setDate(year, month, dayOfMonth);
    }
}
