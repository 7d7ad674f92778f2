/*
 * Supplies the statement text that deletes every row of the event table, as a reusable Room
 * statement.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class EventDeleteAllQuery extends SharedSQLiteStatement {
  final EventDao_Impl dao;

  EventDeleteAllQuery(EventDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String c() {
    return "DELETE FROM event";
  }
}
