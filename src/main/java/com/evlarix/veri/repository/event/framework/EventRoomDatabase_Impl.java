/*
 * Concrete database for the single Event table. createOpenHelper builds a RoomOpenHelper delegate
 * that creates or drops the table, records a schema identity string, checks an existing table
 * against the expected column layout, and runs registered callbacks on create and open. That
 * helper is passed as the callback of a SQLite open helper made by the configuration's factory. An
 * invalidation tracker watches Event, and getEventDao lazily builds one EventDaoImpl shared by all
 * callers.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventRoomDatabase_Impl extends EventRoomDatabase {
  // Volatile so the unlocked read in getEventDao sees a fully built instance published by another
  // thread.
  private volatile EventRoomDao _eventRoomDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1; the first trailing string is the same value written into
    // room_master_table when the tables are created.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only Event; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Must stay in step with the column map in validateMigration, or the check there throws on every open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `type` TEXT, `hash` TEXT, `time_zone` TEXT, `accepted` INTEGER NOT NULL, `guest_count` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL, `is_host` INTEGER NOT NULL, `asset_count` INTEGER NOT NULL, `acceptedat` INTEGER NOT NULL, `expected_guests` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `guestToken` TEXT, `name` TEXT, `userId` INTEGER NOT NULL, `hostNames` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps one row with id 42, and INSERT OR REPLACE overwrites that row
        // instead of adding a second one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"58d14f3acdfe591d6f02161ee6a75512\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored in mDatabase before the invalidation tracker starts and the callbacks are walked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        // mCallbacks may be null, so it is checked first; each entry's onOpen receives the opened database, in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Unlike onOpen, this neither sets mDatabase nor starts the invalidation tracker; it only
        // notifies callbacks in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected columns keyed by name; each Column gives its type, whether it is NOT NULL, and
        // its primary-key position, so id has position 1 and every other column 0.
        final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(18);
        _columnsEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEvent.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0));
        _columnsEvent.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0));
        // TEXT columns are declared without NOT NULL in the CREATE statement, so they pass false
        // here.
        _columnsEvent.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsEvent.put("hash", new TableInfo.Column("hash", "TEXT", false, 0));
        _columnsEvent.put("time_zone", new TableInfo.Column("time_zone", "TEXT", false, 0));
        _columnsEvent.put("accepted", new TableInfo.Column("accepted", "INTEGER", true, 0));
        _columnsEvent.put("guest_count", new TableInfo.Column("guest_count", "INTEGER", true, 0));
        _columnsEvent.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0));
        _columnsEvent.put("is_host", new TableInfo.Column("is_host", "INTEGER", true, 0));
        _columnsEvent.put("asset_count", new TableInfo.Column("asset_count", "INTEGER", true, 0));
        _columnsEvent.put("acceptedat", new TableInfo.Column("acceptedat", "INTEGER", true, 0));
        _columnsEvent.put("expected_guests", new TableInfo.Column("expected_guests", "INTEGER", true, 0));
        _columnsEvent.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0));
        _columnsEvent.put("guestToken", new TableInfo.Column("guestToken", "TEXT", false, 0));
        _columnsEvent.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsEvent.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0));
        _columnsEvent.put("hostNames", new TableInfo.Column("hostNames", "TEXT", false, 0));
        // Both sets are empty, so the live table must have no foreign keys or indices, or the
        // comparison below fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        // Reads the live layout of Event from the opened database for a comparison on every field.
        final TableInfo _existingEvent = TableInfo.read(_db, "Event");
        // Any difference, such as a missing column or changed nullability, stops the open, and
        // both layouts appear in the message.
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(com.evlarix.veri.model.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
      }
    }, "58d14f3acdfe591d6f02161ee6a75512", "fed3e5b5e863db918f5b721aebb1e8d8");
    // The RoomOpenHelper is installed as the SQLite callback, so its delegate methods run when the
    // named database is created, upgraded or opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only Event is tracked, so writes to it notify LiveData observers built on this database.
    return new InvalidationTracker(this, "Event");
  }

  @Override
  public void clearAllTables() {
    // Removes rows but keeps the table and room_master_table, so the layout check still passes on
    // the next open.
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `Event`");
  }

  @Override
  public EventRoomDao getEventDao() {
    // The fast path skips the lock once the field is set; inside the lock the field is read again,
    // so two racing threads still create only one EventDaoImpl.
    if (_eventRoomDao != null) {
      return _eventRoomDao;
    } else {
      synchronized(this) {
        if(_eventRoomDao == null) {
          _eventRoomDao = new EventDaoImpl(this);
        }
        return _eventRoomDao;
      }
    }
  }
}
