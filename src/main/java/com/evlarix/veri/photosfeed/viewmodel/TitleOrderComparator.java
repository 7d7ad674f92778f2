/*
 * Orders participants by name, ignoring case, by the same rule as TitleComparator; onItemsLoaded
 * sorts the guests with no photos or videos with it.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import com.evlarix.veri.model.Participant;

import java.util.Comparator;

class TitleOrderComparator implements Comparator<Participant> {
    final SelectionTracker tracker;
    TitleOrderComparator(SelectionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public int compare(Participant first, Participant second) {
        return first.name.compareToIgnoreCase(second.name);
    }
}
