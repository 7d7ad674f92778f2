package com.evlarix.veri.repository.event.framework;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventRoomDatabase_Impl extends EventRoomDatabase {
  // Volatile so the unlocked read in getEventDao sees a fully built DAO.
  private volatile EventRoomDao _eventRoomDao;

  @Override
  protected androidx.l.a.c_2 b(androidx.k.a_2 configuration) {
    final androidx.k.h _openHelper = new androidx.k.h(configuration, new androidx.k.h.a_2(1) {
      @Override
      public void a(androidx.l.a.b_2 _db) {
        // Drops the Event table, losing all stored events.
        _db.c("DROP TABLE IF EXISTS `Event`");
      }

      @Override
      public void b(androidx.l.a.b_2 _db) {
        // Must stay in step with the column map in e, or the check there throws on every open.
        _db.c("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `type` TEXT, `hash` TEXT, `time_zone` TEXT, `accepted` INTEGER NOT NULL, `guest_count` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL, `is_host` INTEGER NOT NULL, `asset_count` INTEGER NOT NULL, `acceptedat` INTEGER NOT NULL, `expected_guests` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `guestToken` TEXT, `name` TEXT, `userId` INTEGER NOT NULL, `hostNames` TEXT, PRIMARY KEY(`id`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash here matches the first hash string passed to the helper below. INSERT OR
        // REPLACE keeps a single row with id 42.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"58d14f3acdfe591d6f02161ee6a75512\")");
      }

      @Override
      public void c(androidx.l.a.b_2 _db) {
        // The database is stored in field a before a(_db) is called and the list in c is walked.
        EventRoomDatabase_Impl.this.a = _db;
        EventRoomDatabase_Impl.this.a(_db);
        // c may be null, so it is checked first; each entry's b receives the opened database, in
        // list order.
        if (EventRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = EventRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            EventRoomDatabase_Impl.this.c.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void d(androidx.l.a.b_2 _db) {
        if (EventRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = EventRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            EventRoomDatabase_Impl.this.c.get(_i).a(_db);
          }
        }
      }

      @Override
      protected void e(androidx.l.a.b_2 _db) {
        // Capacity 18 matches the 18 columns. The third argument mirrors NOT NULL in the CREATE
        // statement. The fourth is 1 only for id, the primary key, and 0 elsewhere.
        final HashMap<String, androidx.k.b.b_2.a_2> _columnsEvent = new HashMap<String, androidx.k.b.b_2.a_2>(18);
        _columnsEvent.put("id", new androidx.k.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsEvent.put("start_time", new androidx.k.b.b_2.a_2("start_time", "INTEGER", true, 0));
        _columnsEvent.put("end_time", new androidx.k.b.b_2.a_2("end_time", "INTEGER", true, 0));
        _columnsEvent.put("type", new androidx.k.b.b_2.a_2("type", "TEXT", false, 0));
        _columnsEvent.put("hash", new androidx.k.b.b_2.a_2("hash", "TEXT", false, 0));
        _columnsEvent.put("time_zone", new androidx.k.b.b_2.a_2("time_zone", "TEXT", false, 0));
        _columnsEvent.put("accepted", new androidx.k.b.b_2.a_2("accepted", "INTEGER", true, 0));
        _columnsEvent.put("guest_count", new androidx.k.b.b_2.a_2("guest_count", "INTEGER", true, 0));
        _columnsEvent.put("isAdmin", new androidx.k.b.b_2.a_2("isAdmin", "INTEGER", true, 0));
        _columnsEvent.put("is_host", new androidx.k.b.b_2.a_2("is_host", "INTEGER", true, 0));
        _columnsEvent.put("asset_count", new androidx.k.b.b_2.a_2("asset_count", "INTEGER", true, 0));
        _columnsEvent.put("acceptedat", new androidx.k.b.b_2.a_2("acceptedat", "INTEGER", true, 0));
        _columnsEvent.put("expected_guests", new androidx.k.b.b_2.a_2("expected_guests", "INTEGER", true, 0));
        _columnsEvent.put("updated_at", new androidx.k.b.b_2.a_2("updated_at", "INTEGER", true, 0));
        _columnsEvent.put("guestToken", new androidx.k.b.b_2.a_2("guestToken", "TEXT", false, 0));
        _columnsEvent.put("name", new androidx.k.b.b_2.a_2("name", "TEXT", false, 0));
        _columnsEvent.put("userId", new androidx.k.b.b_2.a_2("userId", "INTEGER", true, 0));
        _columnsEvent.put("hostNames", new androidx.k.b.b_2.a_2("hostNames", "TEXT", false, 0));
        // No foreign keys or indices are expected, so any found on the existing table fail the
        // comparison.
        final HashSet<androidx.k.b.b_2.b_3> _foreignKeysEvent = new HashSet<androidx.k.b.b_2.b_3>(0);
        final HashSet<androidx.k.b.b_2.d_2> _indicesEvent = new HashSet<androidx.k.b.b_2.d_2>(0);
        final androidx.k.b.b_2 _infoEvent = new androidx.k.b.b_2("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final androidx.k.b.b_2 _existingEvent = androidx.k.b.b_2.a(_db, "Event");
        // Any difference in columns, foreign keys or indices aborts with both layouts in the
        // message.
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(com.evlarix.veri.model.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
      }
    }, "58d14f3acdfe591d6f02161ee6a75512", "fed3e5b5e863db918f5b721aebb1e8d8");
    final androidx.l.a.c_2.b_2 _sqliteConfig = androidx.l.a.c_2.b_2.a(configuration.b)
        .a(configuration.c)
        .a(_openHelper)
        .a();
    final androidx.l.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.k.d_2 c() {
    return new androidx.k.d_2(this, "Event");
  }

  @Override
  public EventRoomDao getEventDao() {
    // Double-checked locking: the lock is taken only while the DAO is unset, and the second check
    // stops two threads both creating one.
    if (_eventRoomDao != null) {
      return _eventRoomDao;
    } else {
      synchronized(this) {
        if(_eventRoomDao == null) {
          _eventRoomDao = new EventRoomDao_Impl(this);
        }
        return _eventRoomDao;
      }
    }
  }
}
