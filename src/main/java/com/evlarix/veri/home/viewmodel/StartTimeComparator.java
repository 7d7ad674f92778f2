/*
 * Orders events by start time, earliest first; sortEvents uses it before moving ended events to
 * the end.
 */
package com.evlarix.veri.home.viewmodel;

import com.evlarix.veri.model.Event;

import java.util.Comparator;

class StartTimeComparator implements Comparator<Event> {

    final HomeFeedViewModel viewModel;

    StartTimeComparator(final HomeFeedViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int compare(Event e1, Event e2) {
        // Long.compareTo avoids the overflow that subtracting two long values could cause.
        return Long.valueOf(e1.startTime).compareTo(e2.startTime);
    }
}
