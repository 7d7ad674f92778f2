/*
 * Wraps the id query built by EventDao2.observeById in a LiveData subclass that is constructed
 * with an Executor. On each call, a() first makes sure a table observer for "event" is registered.
 * It then gets a cursor for the stored query from the dao's database and maps the first row to an
 * Event, or returns null when no row matches. The query object is reused across calls and released
 * only when this object is finalized.
 */
package com.evlarix.veri.repository.event.framework;

import android.database.Cursor;

import com.evlarix.veri.model.Event;

import java.util.concurrent.Executor;

class EventLiveData2 extends androidx.lifecycle.f_2<Event> {

    /**
     * Supplies both database and converters; the mapping in a() must stay in step with
     * EventDao2.findById.
     */
    final EventDao2 dao;

    /**
     * Built and filled in by observeById and owned by this object from then on, since observeById
     * never releases it.
     */
    final b.r.j query;

    /**
     * Null until the first a() call; afterwards it holds the one EventTableObserver, so repeated
     * calls never register a second one.
     */
    private b.r.e_2.b_2 observer;

    EventLiveData2(EventDao2 dao, Executor fetchExecutor, b.r.j query) {
        super(fetchExecutor);
        this.dao = dao;
        this.query = query;
    }

    @Override
    protected Event a() {
        // Register the table observer once so the result is recomputed when the event table changes
        if (observer == null) {
            // The observer gets this object and the name "event"; SQLite table names are
            // case-insensitive, so this name refers to the `Event` table created in
            // EventOpenHelperDelegate.
            observer = new EventTableObserver(this, "event");
            dao.database.g().b(observer);
        }
        Cursor cursor = dao.database.a(query);
        try {
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStartTime = cursor.getColumnIndexOrThrow("start_time");
            final int _cursorIndexOfEndTime = cursor.getColumnIndexOrThrow("end_time");
            final int _cursorIndexOfType = cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfHash = cursor.getColumnIndexOrThrow("hash");
            final int _cursorIndexOfTimeZone = cursor.getColumnIndexOrThrow("time_zone");
            final int _cursorIndexOfAccepted = cursor.getColumnIndexOrThrow("accepted");
            final int _cursorIndexOfGuestCount = cursor.getColumnIndexOrThrow("guest_count");
            final int _cursorIndexOfIsAdmin = cursor.getColumnIndexOrThrow("isAdmin");
            final int _cursorIndexOfIsHost = cursor.getColumnIndexOrThrow("is_host");
            final int _cursorIndexOfAssetCount = cursor.getColumnIndexOrThrow("asset_count");
            final int _cursorIndexOfAcceptedAt = cursor.getColumnIndexOrThrow("acceptedat");
            final int _cursorIndexOfExpectedGuests = cursor.getColumnIndexOrThrow("expected_guests");
            final int _cursorIndexOfUpdatedAt = cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfGuestToken = cursor.getColumnIndexOrThrow("guestToken");
            final int _cursorIndexOfEventName = cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfUserId = cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfHostNames = cursor.getColumnIndexOrThrow("hostNames");
            final Event _result;
            // An id with no row gives null, and that is the value a() returns for this run.
            if (cursor.moveToFirst()) {
                _result = new Event();
                _result.eventId = cursor.getLong(_cursorIndexOfId);
                _result.startTime = cursor.getLong(_cursorIndexOfStartTime);
                _result.endTime = cursor.getLong(_cursorIndexOfEndTime);
                _result.type = cursor.getString(_cursorIndexOfType);
                _result.hash = cursor.getString(_cursorIndexOfHash);
                _result.timeZone = cursor.getString(_cursorIndexOfTimeZone);
                _result.accepted = cursor.getInt(_cursorIndexOfAccepted);
                _result.guestCount = cursor.getInt(_cursorIndexOfGuestCount);
                final int _tmp;
                _tmp = cursor.getInt(_cursorIndexOfIsAdmin);
                _result.admin = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = cursor.getInt(_cursorIndexOfIsHost);
                _result.host = _tmp_1 != 0;
                _result.assetCount = cursor.getInt(_cursorIndexOfAssetCount);
                _result.acceptedAt = cursor.getLong(_cursorIndexOfAcceptedAt);
                _result.expectedGuests = cursor.getInt(_cursorIndexOfExpectedGuests);
                _result.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
                _result.guestToken = cursor.getString(_cursorIndexOfGuestToken);
                _result.eventName = cursor.getString(_cursorIndexOfEventName);
                _result.userId = cursor.getLong(_cursorIndexOfUserId);
                final String _tmp_2;
                _tmp_2 = cursor.getString(_cursorIndexOfHostNames);
                _result.hostNames = dao.converters.a(_tmp_2);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Only the cursor is closed here; query stays open because every later a() call passes
            // the same object to dao.database.a.
            cursor.close();
        }
    }

    @Override
    protected void finalize() {
        // Releases the query with the same b() call that findById makes in its finally; it runs
        // only when the garbage collector finalizes this object, at no fixed time.
        query.b();
    }
}
