/*
 * Reads and writes rows of the event table for the Event model, working through the database
 * object passed to the constructor. Writes go through adapter objects built once in the
 * constructor, and each write is bracketed by database.c() before it, database.l() once it
 * succeeds and database.e() in a finally block. One-shot reads get a Cursor from
 * database.a(statement) synchronously and copy each row into a new Event field by field, passing
 * hostNames through converters.a. Observed reads hand their query to a LiveData subclass such as
 * EventLiveData2. That subclass reads this class's database and converters fields and repeats the
 * same row mapping.
 */
package com.evlarix.veri.repository.event.framework;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.evlarix.veri.model.Event;

import java.util.ArrayList;
import java.util.List;

public final class EventDao2 extends EventDao {
    /**
     * Package-private so EventLiveData2 can reach it as dao.converters; every read path sends the
     * hostNames column through its a() method.
     */
    final EventConverters converters = new EventConverters();

    /**
     * Shared with EventLiveData2, which reads dao.database to get cursors and to register its
     * table observer.
     */
    final b.r.g_2 database;

    /**
     * Holds an EventInsertAdapter; only insertAll uses it, passing the whole varargs array in one
     * call.
     */
    private final b.r.c_2 insertArrayAdapter;

    /**
     * Holds an EventInsertOrReplaceAdapter; only insert uses it, for a single Event.
     */
    private final b.r.c_2 insertAdapter;

    private final b.r.b_2 deleteAdapter;

    /**
     * Holds the EventDeleteAllQuery; deleteAll borrows a statement from it and hands the statement
     * back.
     */
    private final b.r.k updateAdapter;

    /**
     * Each adapter receives this dao and the same database, so every write path shares one
     * database object.
     */
    public EventDao2(b.r.g_2 database) {
        this.database = database;
        this.insertArrayAdapter = new EventInsertAdapter(this, database);
        this.insertAdapter = new EventInsertOrReplaceAdapter(this, database);
        this.deleteAdapter = new EventUpdateAdapter(this, database);
        this.updateAdapter = new EventDeleteAllQuery(this, database);
    }
    @Override
    LiveData<Event> observeById(long eventId) {
        // Same SQL as findById, but the statement is not released here: EventLiveData2 keeps it,
        // reuses it on each recomputation and calls its b() only in finalize.
        final String _sql = "SELECT * FROM event WHERE id LIKE ?";
        // The 1 passed with the SQL tracks the single ? mark, and _argIndex 1 pairs that mark with
        // eventId; observeAll and getAll pass 0 for SQL without a ? mark.
        final b.r.j _statement = b.r.j.a(_sql, 1);
        int _argIndex = 1;
        _statement.a(_argIndex, eventId);
        // database.i() fills EventLiveData2's Executor parameter, and this method returns whatever
        // b() yields for the new object.
        return new EventLiveData2(this, database.i(), _statement).b();
    }

    @Override
    void deleteAll() {
        // The statement is taken from updateAdapter before the bracket opens and returned through
        // updateAdapter.a(_stmt) in the finally, so it goes back even when o() or l() throws.
        final b.s.a.f_2 _stmt = updateAdapter.a();
        database.c();
        try {
            _stmt.o();
            database.l();
        } finally {
            database.e();
            updateAdapter.a(_stmt);
        }
    }

    @Override
    void insert(Event event) {
        // c() runs before the adapter call and e() always runs in the finally; l() is reached only
        // if insertAdapter.a(event) returns without throwing.
        database.c();
        try {
            insertAdapter.a(event);
            database.l();
        } finally {
            database.e();
        }
    }

    @Override
    void insertAll(Event... events) {
        database.c();
        try {
            // All events go to the adapter in one call inside one bracket; a call with no
            // arguments passes an empty array and still goes through c(), l() and e().
            insertArrayAdapter.a(events);
            database.l();
        } finally {
            database.e();
        }
    }
    @Override
    LiveData<List<Event>> observeAll() {
        final String _sql = "SELECT * FROM event";
        final b.r.j _statement = b.r.j.a(_sql, 0);
        // The result comes from EventLiveData, a separate list-typed class, and the statement is
        // not released in this method.
        return new EventLiveData(this, database.i(), _statement).b();
    }
    @Override
    Event findById(long eventId) {
        final String _sql = "SELECT * FROM event WHERE id LIKE ?";
        final b.r.j _statement = b.r.j.a(_sql, 1);
        int _argIndex = 1;
        _statement.a(_argIndex, eventId);
        // Obtained synchronously on the calling thread; the finally below closes it and calls
        // _statement.b() whether the mapping succeeds or throws.
        final Cursor cursor = database.a(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so each
            // name here must match the CREATE TABLE in EventOpenHelperDelegate, for example
            // acceptedat and hostNames.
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
          // Only the first row is mapped; when no row has this id, moveToFirst returns false and
          // the method returns null rather than throwing.
          if(cursor.moveToFirst()) {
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
            // The stored integer becomes a boolean by a nonzero test: 0 gives false, while 1 or
            // any other value such as 2 gives true.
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
            // The raw hostNames text, which the schema allows to be NULL, goes through
            // converters.a and the returned value is stored unchanged.
            _result.hostNames = converters.a(_tmp_2);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          cursor.close();
          _statement.b();
        }
    }
    @Override
    void replaceAll(Event... events) {
        database.c();
        try {
            // The base-class body runs between c() and l(), so any calls it makes on this dao
            // happen inside the same bracket; an exception from it skips l() but not e().
            super.replaceAll(events);
            database.l();
        } finally {
            database.e();
        }
    }

    @Override
    List<Event> getAll() {
        final String _sql = "SELECT * FROM event";
        final b.r.j _statement = b.r.j.a(_sql, 0);
        final Cursor cursor = database.a(_statement);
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
          // The list is presized to the cursor's row count; an empty table yields an empty list,
          // never null.
          final List<Event> _result = new ArrayList<Event>(cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row once, in cursor
          // order.
          while(cursor.moveToNext()) {
            final Event _item;
            _item = new Event();
            _item.eventId = cursor.getLong(_cursorIndexOfId);
            _item.startTime = cursor.getLong(_cursorIndexOfStartTime);
            _item.endTime = cursor.getLong(_cursorIndexOfEndTime);
            _item.type = cursor.getString(_cursorIndexOfType);
            _item.hash = cursor.getString(_cursorIndexOfHash);
            _item.timeZone = cursor.getString(_cursorIndexOfTimeZone);
            _item.accepted = cursor.getInt(_cursorIndexOfAccepted);
            _item.guestCount = cursor.getInt(_cursorIndexOfGuestCount);
            final int _tmp;
            _tmp = cursor.getInt(_cursorIndexOfIsAdmin);
            _item.admin = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = cursor.getInt(_cursorIndexOfIsHost);
            _item.host = _tmp_1 != 0;
            _item.assetCount = cursor.getInt(_cursorIndexOfAssetCount);
            _item.acceptedAt = cursor.getLong(_cursorIndexOfAcceptedAt);
            _item.expectedGuests = cursor.getInt(_cursorIndexOfExpectedGuests);
            _item.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
            _item.guestToken = cursor.getString(_cursorIndexOfGuestToken);
            _item.eventName = cursor.getString(_cursorIndexOfEventName);
            _item.userId = cursor.getLong(_cursorIndexOfUserId);
            final String _tmp_2;
            _tmp_2 = cursor.getString(_cursorIndexOfHostNames);
            // Each row gets its own Event, mapped the same way as in findById; a change to this
            // mapping must be copied to findById, getAll and EventLiveData2.a().
            _item.hostNames = converters.a(_tmp_2);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in the finally means an exception from any getter or from converters.a still
          // frees the cursor and calls _statement.b().
          cursor.close();
          _statement.b();
        }
    }
}
