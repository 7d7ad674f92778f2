/*
 * Creates, drops, opens and verifies the SQLite schema for the Event table on behalf of
 * EventRoomDatabase_Impl, and passes the schema version to its base class. a() creates the Event
 * table and writes a room_master_table row, and b() drops Event. e() compares the table found on
 * disk with an expected column map and throws on a mismatch. c() and d() walk database.g when it
 * is set, and d() first stores the received handle in database.a.
 */
package com.evlarix.veri.repository.event.framework;

import java.util.HashMap;
import java.util.HashSet;

class EventOpenHelperDelegate extends b.r.i_2.a_2 {
    /**
     * Read by c() and d(); d() also writes its a field.
     */
    final EventRoomDatabase_Impl database;

    EventOpenHelperDelegate(EventRoomDatabase_Impl database, final int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void a(b.s.a.b_2 _db) {
        // IF NOT EXISTS makes a repeat run harmless; every column listed here must also appear in
        // the map built by e() and among the getColumnIndexOrThrow names in EventDao2 and
        // EventLiveData2.
        _db.b("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `type` TEXT, `hash` TEXT, `time_zone` TEXT, `accepted` INTEGER NOT NULL, `guest_count` INTEGER NOT NULL, `isAdmin` INTEGER NOT NULL, `is_host` INTEGER NOT NULL, `asset_count` INTEGER NOT NULL, `acceptedat` INTEGER NOT NULL, `expected_guests` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `guestToken` TEXT, `name` TEXT, `userId` INTEGER NOT NULL, `hostNames` TEXT, PRIMARY KEY(`id`))");
        _db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the row with id 42 instead of failing if it already exists,
        // so a() can run again on the same file.
        _db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"58d14f3acdfe591d6f02161ee6a75512\")");
    }

    @Override
    public void b(b.s.a.b_2 _db) {
        // Only Event is dropped; room_master_table is left in place.
        _db.b("DROP TABLE IF EXISTS `Event`");
    }

    @Override
    protected void c(b.s.a.b_2 _db) {
        // When g is null nothing runs; otherwise each element, cast to b.r.g_2.b_2, gets a(_db) in
        // list order, with the size read once before the loop.
        if (database.g != null) {
            int _size = database.g.size();
            for (int _i = 0; _i < _size; _i++) {
                ((b.r.g_2.b_2) database.g.get(_i)).a(_db);
            }
        }
    }

    @Override
    public void d(b.s.a.b_2 _db) {
        // Assigned first so that database.a(_db) and the callbacks below already see _db through
        // the field.
        database.a = _db;
        database.a(_db);
        if (database.g != null) {
            int _size = database.g.size();
            for (int _i = 0; _i < _size; _i++) {
                ((b.r.g_2.b_2) database.g.get(_i)).b(_db);
            }
        }
    }

    // Checks that the existing Event table matches the expected schema
    @Override
    protected void e(b.s.a.b_2 _db) {
        // The third argument is true exactly for the columns declared NOT NULL in a(), and the
        // last is 1 only for id, the PRIMARY KEY; the 18 entries match the 18 columns created
        // there.
        final HashMap<String, b.r.b.b_2.a_2> _columnsEvent = new HashMap<String, b.r.b.b_2.a_2>(18);
        _columnsEvent.put("id", new b.r.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsEvent.put("start_time", new b.r.b.b_2.a_2("start_time", "INTEGER", true, 0));
        _columnsEvent.put("end_time", new b.r.b.b_2.a_2("end_time", "INTEGER", true, 0));
        _columnsEvent.put("type", new b.r.b.b_2.a_2("type", "TEXT", false, 0));
        _columnsEvent.put("hash", new b.r.b.b_2.a_2("hash", "TEXT", false, 0));
        _columnsEvent.put("time_zone", new b.r.b.b_2.a_2("time_zone", "TEXT", false, 0));
        _columnsEvent.put("accepted", new b.r.b.b_2.a_2("accepted", "INTEGER", true, 0));
        _columnsEvent.put("guest_count", new b.r.b.b_2.a_2("guest_count", "INTEGER", true, 0));
        _columnsEvent.put("isAdmin", new b.r.b.b_2.a_2("isAdmin", "INTEGER", true, 0));
        _columnsEvent.put("is_host", new b.r.b.b_2.a_2("is_host", "INTEGER", true, 0));
        _columnsEvent.put("asset_count", new b.r.b.b_2.a_2("asset_count", "INTEGER", true, 0));
        _columnsEvent.put("acceptedat", new b.r.b.b_2.a_2("acceptedat", "INTEGER", true, 0));
        _columnsEvent.put("expected_guests", new b.r.b.b_2.a_2("expected_guests", "INTEGER", true, 0));
        _columnsEvent.put("updated_at", new b.r.b.b_2.a_2("updated_at", "INTEGER", true, 0));
        _columnsEvent.put("guestToken", new b.r.b.b_2.a_2("guestToken", "TEXT", false, 0));
        _columnsEvent.put("name", new b.r.b.b_2.a_2("name", "TEXT", false, 0));
        _columnsEvent.put("userId", new b.r.b.b_2.a_2("userId", "INTEGER", true, 0));
        _columnsEvent.put("hostNames", new b.r.b.b_2.a_2("hostNames", "TEXT", false, 0));
        // Both sets are empty because the CREATE TABLE declares no foreign keys and no indices;
        // adding either in a() needs matching entries here.
        final HashSet<b.r.b.b_2.b_3> _foreignKeysEvent = new HashSet<b.r.b.b_2.b_3>(0);
        final HashSet<b.r.b.b_2.d_2> _indicesEvent = new HashSet<b.r.b.b_2.d_2>(0);
        final b.r.b.b_2 _infoEvent = new b.r.b.b_2("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final b.r.b.b_2 _existingEvent = b.r.b.b_2.a(_db, "Event");
        // Any difference that equals reports, for example a column added in a() but not here,
        // throws IllegalStateException with both descriptions in its message.
        if (!_infoEvent.equals(_existingEvent)) {
            throw new IllegalStateException("Migration didn't properly handle Event(com.evlarix.veri.model.Event).\n"
                    + " Expected:\n" + _infoEvent + "\n"
                    + " Found:\n" + _existingEvent);
        }
    }

}
