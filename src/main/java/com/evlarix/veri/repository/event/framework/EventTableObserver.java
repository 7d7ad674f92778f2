/*
 * Forwards invalidation to SingleEventLiveData: every onInvalidated call on the watched tables
 * calls c on the held object, ignoring the table set.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.InvalidationTracker;

import java.util.Set;

class EventTableObserver extends InvalidationTracker.Observer {
    final SingleEventLiveData dao;

    EventTableObserver(SingleEventLiveData dao, String tableName, String... others) {
        super(tableName, others);
        this.dao = dao;
    }

    @Override
    public void onInvalidated(Set<String> tables) {
        dao.c();
    }
}
