/*
 * Orders events by end time, latest first, for the block of ended events in sortEvents.
 */
package com.evlarix.veri.home.viewmodel;

import com.evlarix.veri.model.Event;

import java.util.Comparator;

class EndTimeDescComparator implements Comparator<Event> {

    final HomeFeedViewModel viewModel;

    EndTimeDescComparator(final HomeFeedViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int compare(final Event e1, final Event e2) {
        // Comparing e2 against e1 reverses the natural order. Long.compareTo avoids the overflow
        // that subtracting the two values could cause.
        return Long.valueOf(e2.endTime).compareTo(e1.endTime);
    }
}
