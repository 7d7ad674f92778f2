/*
 * Runs the all-events query and maps every cursor row back into an Event, as the value of a
 * LiveData computed on the given executor. On the first computation it creates an
 * EventLiveDataObserver for the event table and passes it to the database through g().b. That
 * observer's onInvalidated calls back into this object's c. The field reads mirror the columns
 * written by the insert adapters. Integers are turned back into booleans, and the host-name string
 * goes through the dao's converters.
 */
package com.evlarix.veri.repository.event.framework;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.room.InvalidationTracker;
import androidx.room.RoomSQLiteQuery;

import com.evlarix.veri.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

class EventLiveData extends ComputableLiveData<List<Event>> {
  private InvalidationTracker.Observer observer;
  final EventDao_Impl dao;
  final RoomSQLiteQuery roomSql;

  EventLiveData(EventDao_Impl dao, Executor executor, RoomSQLiteQuery roomSql) {
    super(executor);
    this.dao = dao;
    this.roomSql = roomSql;
  }

  @Override
  protected List<Event> a() {
    // The observer is created lazily and only once; without the null check, each recomputation
    // would add another observer.
    if (observer == null) {
      observer = new EventLiveDataObserver(this, "event");
      dao.database.g().b(observer);
    }

    final Cursor _cursor = dao.database.query(roomSql);
    try {
      // Column indexes are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if the result lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("time_zone");
      final int _cursorIndexOfAccepted = _cursor.getColumnIndexOrThrow("accepted");
      final int _cursorIndexOfGuestCount = _cursor.getColumnIndexOrThrow("guest_count");
      final int _cursorIndexOfAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
      final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("is_host");
      final int _cursorIndexOfAssetCount = _cursor.getColumnIndexOrThrow("asset_count");
      final int _cursorIndexOfAcceptedAt = _cursor.getColumnIndexOrThrow("acceptedat");
      final int _cursorIndexOfExpectedGuests = _cursor.getColumnIndexOrThrow("expected_guests");
      final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
      final int _cursorIndexOfGuestToken = _cursor.getColumnIndexOrThrow("guestToken");
      final int _cursorIndexOfEventName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfHostNames = _cursor.getColumnIndexOrThrow("hostNames");
      // Presized to the row count; an empty result gives an empty list, never null.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.eventId = _cursor.getLong(_cursorIndexOfId);
        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.hash = _cursor.getString(_cursorIndexOfHash);
        _item.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
        _item.accepted = _cursor.getInt(_cursorIndexOfAccepted);
        _item.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAdmin);
        // Any nonzero stored value reads as true, e.g. 1 or 2 both give admin true.
        _item.admin = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHost);
        _item.host = _tmp_1 != 0;
        _item.assetCount = _cursor.getInt(_cursorIndexOfAssetCount);
        _item.acceptedAt = _cursor.getLong(_cursorIndexOfAcceptedAt);
        _item.expectedGuests = _cursor.getInt(_cursorIndexOfExpectedGuests);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _item.guestToken = _cursor.getString(_cursorIndexOfGuestToken);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfHostNames);
        // Reverses the string form that fromHostNames produced when the row was inserted.
        _item.hostNames = dao.converters.toHostNames(_tmp_2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  protected void finalize() {
    roomSql.b();
  }
}
