/*
 * Links table invalidation to EventLiveData: every onInvalidated call forwards to the live data's
 * c, whichever watched tables are in the set.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.InvalidationTracker;

import java.util.Set;

class EventLiveDataObserver extends InvalidationTracker.Observer {
    final EventLiveData liveData;

    EventLiveDataObserver(EventLiveData liveData, String firstTable, String... rest) {
        super(firstTable, rest);
        this.liveData = liveData;
    }

    @Override
    public void onInvalidated(Set<String> tables) {
        liveData.c();
    }
}
