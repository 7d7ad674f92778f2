/*
 * Writes one Event with the same 18-column binding as the plain insert, but with OR REPLACE. A row
 * whose id already exists is removed and the new values are written in its place, so callers can
 * upsert without checking first.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evlarix.veri.model.Event;

class EventInsertOrReplaceAdapter extends EntityInsertionAdapter<Event> {
  final EventDao_Impl dao;

  EventInsertOrReplaceAdapter(EventDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String c() {
    return "INSERT OR REPLACE INTO `Event`(`id`,`start_time`,`end_time`,`type`,`hash`,`time_zone`,`accepted`,`guest_count`,`isAdmin`,`is_host`,`asset_count`,`acceptedat`,`expected_guests`,`updated_at`,`guestToken`,`name`,`userId`,`hostNames`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, Event value) {
    // Index order must match the column list in c exactly, or values land in the wrong columns.
    stmt.bindLong(1, value.eventId);
    stmt.bindLong(2, value.startTime);
    stmt.bindLong(3, value.endTime);
    
    // Each nullable string field goes through bindNull when absent, because bindString cannot take
    // null.
    if (value.type == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.type);
    }
    
    if (value.hash == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.hash);
    }
    
    if (value.timeZone == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.timeZone);
    }

    stmt.bindLong(7, value.accepted);
    stmt.bindLong(8, value.guestCount);
    final int _tmp;
    // Booleans become integers, e.g. host false binds 0 at index 10.
    _tmp = value.admin ? 1 : 0;
    stmt.bindLong(9, _tmp);

    final int _tmp_1;
    _tmp_1 = value.host ? 1 : 0;
    stmt.bindLong(10, _tmp_1);

    stmt.bindLong(11, value.assetCount);
    stmt.bindLong(12, value.acceptedAt);
    stmt.bindLong(13, value.expectedGuests);
    stmt.bindLong(14, value.updatedAt);
    
    if (value.guestToken == null) {
      stmt.bindNull(15);
    } else {
      stmt.bindString(15, value.guestToken);
    }
    
    if (value.eventName == null) {
      stmt.bindNull(16);
    } else {
      stmt.bindString(16, value.eventName);
    }

    stmt.bindLong(17, value.userId);
    
    final String __tmp;
    // The converter turns the host-name value into one string; when it returns null, SQL NULL is
    // bound.
    __tmp = this.dao.converters.fromHostNames(value.hostNames);
    if (__tmp == null) {
      stmt.bindNull(18);
    } else {
      stmt.bindString(18, __tmp);
    }
  }
}
