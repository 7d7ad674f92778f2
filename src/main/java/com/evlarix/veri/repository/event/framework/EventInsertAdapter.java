/*
 * Writes one Event as a new row: c returns the insert SQL, and bind fills its 18 placeholders from
 * the event's fields in column order. With OR ABORT, inserting an id that already exists fails the
 * statement instead of touching the stored row.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evlarix.veri.model.Event;

class EventInsertAdapter extends EntityInsertionAdapter<Event> {
  final EventDao_Impl dao;

  EventInsertAdapter(EventDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String c() {
    return "INSERT OR ABORT INTO `Event`(`id`,`start_time`,`end_time`,`type`,`hash`,`time_zone`,`accepted`,`guest_count`,`isAdmin`,`is_host`,`asset_count`,`acceptedat`,`expected_guests`,`updated_at`,`guestToken`,`name`,`userId`,`hostNames`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, Event value) {
    // Placeholder indexes start at 1 and must follow the order of the column list in the SQL.
    stmt.bindLong(1, value.eventId);
    stmt.bindLong(2, value.startTime);
    stmt.bindLong(3, value.endTime);
    
    // Nullable strings need an explicit bindNull, because a null cannot be passed to bindString.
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
    // SQLite has no boolean type, so flags are stored as 1 or 0; e.g. admin true binds 1 at index
    // 9.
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
    // Host names go through the dao's converters into a single string; a null result is stored as
    // SQL NULL.
    __tmp = this.dao.converters.fromHostNames(value.hostNames);
    if (__tmp == null) {
      stmt.bindNull(18);
    } else {
      stmt.bindString(18, __tmp);
    }
  }
}
