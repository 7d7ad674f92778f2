/*
 * Orders participants by name, ignoring case; onItemsLoaded sorts the guests that have media with
 * it.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import com.evlarix.veri.model.Participant;

import java.util.Comparator;

class TitleComparator implements Comparator<Participant> {
    final SelectionTracker tracker;
    TitleComparator(SelectionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public int compare(Participant first, Participant second) {
        // Null names throw; "bob" and "Bob" compare equal, so a stable sort keeps their input
        // order.
        return first.name.compareToIgnoreCase(second.name);
    }
}
