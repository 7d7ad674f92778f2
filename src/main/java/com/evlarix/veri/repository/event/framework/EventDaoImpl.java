/*
 * Maps Event objects to and from rows of the Event table, both as one-shot reads and as LiveData
 * streams that refresh when the table changes. Writes go through helpers built once in the
 * constructor: an abort-on-conflict insert, a replace insert, an update keyed by id, and a shared
 * DELETE statement, each run inside a database transaction. Reads build a RoomSQLiteQuery, look up
 * column indexes by name and copy each row into a new Event. While copying, they turn stored
 * integers back into booleans and pass the hostNames text through the shared Converters instance.
 * The LiveData variants rerun their query on Room's query executor whenever the invalidation
 * tracker reports a write to the event table.
 */
package com.evlarix.veri.repository.event.framework;

import android.annotation.SuppressLint;
import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evlarix.veri.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Silences lint for the restricted Room and lifecycle classes used below, such as
 * ComputableLiveData and RoomSQLiteQuery, which lint otherwise flags when they are used outside
 * their own library.
 */
@SuppressLint("RestrictedApi")
public final class EventDaoImpl extends EventRoomDao {
    /**
     * Every statement, query, transaction and invalidation observer in this class goes through
     * this one database, so each adapter is built against it in the constructor.
     */
    private final RoomDatabase database;

    /**
     * Used by insertEvents: with INSERT OR ABORT, a row that breaks a uniqueness constraint makes
     * the insert throw, which skips the commit and rolls back the whole batch.
     */
    private final EntityInsertionAdapter<Event> insertAdapter;

    /**
     * Used by insertEvent: with INSERT OR REPLACE, any row that conflicts is deleted before the
     * new one is inserted, so saving the same event twice leaves one row holding the latest
     * values.
     */
    private final EntityInsertionAdapter<Event> insertOrReplaceAdapter;

    /**
     * Rewrites all eighteen columns of the row whose id equals the event's id; when no row has
     * that id, nothing changes.
     */
    private final EntityDeletionOrUpdateAdapter<Event> updateAdapter;

    /**
     * Holds one compiled DELETE that is handed out by acquire and given back by release, so
     * repeated calls to deleteAllEvents do not recompile it.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Turns the hostNames field into one text column and back. The three bind methods and every
     * read path share it, so its two directions have to stay inverse for an event to round-trip
     * unchanged.
     */
    private final Converters converters = new Converters();

    /**
     * Only builds the adapters and the shared statement; each one asks for its SQL through
     * createQuery when it is first used, so no SQL runs during construction.
     */
    public EventDaoImpl(RoomDatabase database) {
        this.database = database;
	this.insertAdapter = new EntityInsertionAdapter<Event>(database) {
	    @Override
            public String createQuery() {
                // The order of the column list fixes the placeholder numbers used in bind:
                // position 1 is id and position 18 is hostNames. Adding or reordering a column
                // means changing this list and the bindings together.
                return "INSERT OR ABORT INTO `Event`(`id`,`start_time`,`end_time`,`type`,`hash`,`time_zone`,`accepted`,`guest_count`,`isAdmin`,`is_host`,`asset_count`,`acceptedat`,`expected_guests`,`updated_at`,`guestToken`,`name`,`userId`,`hostNames`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

	    @Override
            public void bind(SupportSQLiteStatement statement, Event value) {
                // Numeric fields bind directly with bindLong; int-valued fields such as accepted
                // and guestCount widen to long without loss.
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.startTime);
                statement.bindLong(3, value.endTime);
                if (value.type == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.type);
                }
                if (value.hash == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.hash);
                }
                if (value.timeZone == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.timeZone);
                }
                statement.bindLong(7, value.accepted);
                statement.bindLong(8, value.guestCount);
                // SQLite has no boolean type, so flags are stored as integers: true binds 1 and
                // false binds 0. The read paths below turn any nonzero value back into true.
                final int tmp = value.isAdmin ? 1 : 0;
                statement.bindLong(9, tmp);
                final int tmp_1 = value.isHost ? 1 : 0;
                statement.bindLong(10, tmp_1);
                statement.bindLong(11, value.assetCount);
                statement.bindLong(12, value.acceptedAt);
                statement.bindLong(13, value.expectedGuests);
                statement.bindLong(14, value.updatedAt);
                if (value.guestToken == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.guestToken);
                }
                if (value.name == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.name);
                }
                statement.bindLong(17, value.userId);
                // hostNames is converted before binding; if the converter returns null the column
                // gets NULL, otherwise it gets the converter's text.
                final String tmp_2 = converters.fromHostNames(value.hostNames);
                if (tmp_2 == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, tmp_2);
                }
            }
        };
        // Binds exactly like insertAdapter, and only the conflict clause differs, so a change to
        // one bind method has to be copied into all three adapters to keep the columns aligned.
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<Event>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Event`(`id`,`start_time`,`end_time`,`type`,`hash`,`time_zone`,`accepted`,`guest_count`,`isAdmin`,`is_host`,`asset_count`,`acceptedat`,`expected_guests`,`updated_at`,`guestToken`,`name`,`userId`,`hostNames`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Event value) {
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.startTime);
                statement.bindLong(3, value.endTime);
                if (value.type == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.type);
                }
                if (value.hash == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.hash);
                }
                if (value.timeZone == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.timeZone);
                }
                statement.bindLong(7, value.accepted);
                statement.bindLong(8, value.guestCount);
                final int tmp = value.isAdmin ? 1 : 0;
                statement.bindLong(9, tmp);
                final int tmp_1 = value.isHost ? 1 : 0;
                statement.bindLong(10, tmp_1);
                statement.bindLong(11, value.assetCount);
                statement.bindLong(12, value.acceptedAt);
                statement.bindLong(13, value.expectedGuests);
                statement.bindLong(14, value.updatedAt);
                if (value.guestToken == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.guestToken);
                }
                if (value.name == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.name);
                }
                statement.bindLong(17, value.userId);
                final String tmp_2 = converters.fromHostNames(value.hostNames);
                if (tmp_2 == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, tmp_2);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Event>(database) {
            @Override
            public String createQuery() {
                // Eighteen SET placeholders plus one in WHERE make 19. Because id is bound from
                // the same field at position 1 and position 19, this statement cannot move a row
                // to a new id. For an event with id 7, both positions get 7, and only the row with
                // id 7 is rewritten.
                return "UPDATE OR ABORT `Event` SET `id` = ?,`start_time` = ?,`end_time` = ?,`type` = ?,`hash` = ?,`time_zone` = ?,`accepted` = ?,`guest_count` = ?,`isAdmin` = ?,`is_host` = ?,`asset_count` = ?,`acceptedat` = ?,`expected_guests` = ?,`updated_at` = ?,`guestToken` = ?,`name` = ?,`userId` = ?,`hostNames` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Event value) {
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.startTime);
                statement.bindLong(3, value.endTime);
                if (value.type == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.type);
                }
                if (value.hash == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.hash);
                }
                if (value.timeZone == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.timeZone);
                }
                statement.bindLong(7, value.accepted);
                statement.bindLong(8, value.guestCount);
                final int tmp = value.isAdmin ? 1 : 0;
                statement.bindLong(9, tmp);
                final int tmp_1 = value.isHost ? 1 : 0;
                statement.bindLong(10, tmp_1);
                statement.bindLong(11, value.assetCount);
                statement.bindLong(12, value.acceptedAt);
                statement.bindLong(13, value.expectedGuests);
                statement.bindLong(14, value.updatedAt);
                if (value.guestToken == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.guestToken);
                }
                if (value.name == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.name);
                }
                statement.bindLong(17, value.userId);
                final String tmp_2 = converters.fromHostNames(value.hostNames);
                if (tmp_2 == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, tmp_2);
                }
                // WHERE `id` = ?
                statement.bindLong(19, value.id);
            }
        };
        // The statement has no placeholders, so the same compiled statement can run again on each
        // call without rebinding.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every row with no WHERE clause; observers of the event table are told of
                // the change like any other write.
                final String query = "DELETE FROM event";
                return query;
            }
        };
    }

    /**
     * Returns a LiveData that loads the whole table while it has active observers and reloads it
     * after each write to the event table. The query object is acquired once here and kept for the
     * life of the LiveData, because every recompute runs it again.
     */
    @Override
    LiveData<List<Event>> observeEvents() {
        final String sql = "SELECT * FROM event";
        // The second argument is the placeholder count, zero here. Room pools these query objects,
        // so each acquire is paired with a release; here that happens in finalize.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        // compute runs on Room's query executor rather than on the caller's thread, and
        // getLiveData at the end hands out the LiveData this object feeds.
        return new ComputableLiveData<List<Event>>(database.getQueryExecutor()) {
            // Created on the first compute and held in this field. The tracker keeps only a weak
            // reference to it, so this field keeps the observer alive for as long as this object
            // lives.
            private InvalidationTracker.Observer observer;

            @Override
            protected List<Event> compute() {
                // Registering inside compute ties the observer to the first real load. The null
                // check stops later recomputes from adding a second observer.
                if (observer == null) {
                    // The observer watches only the event table, so writes to other tables do not
                    // trigger a reload.
                    observer = new InvalidationTracker.Observer("event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate makes ComputableLiveData schedule compute again, so any
                            // write to the event table leads to a fresh full read and a new list
                            // being posted. The set of changed tables is not needed because only
                            // one table is watched.
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                // The cursor is closed in finally, so it is released even when a column lookup or
                // a converter call throws partway through.
                final Cursor _cursor = database.query(statement);
                try {
                    // Indexes are resolved by name once per query, not once per row.
                    // getColumnIndexOrThrow throws if the result lacks any of these columns, which
                    // ends this compute.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
                    final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
                    final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("time_zone");
                    final int _cursorIndexOfAccepted = _cursor.getColumnIndexOrThrow("accepted");
                    final int _cursorIndexOfGuestCount = _cursor.getColumnIndexOrThrow("guest_count");
                    final int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
                    final int _cursorIndexOfIsHost = _cursor.getColumnIndexOrThrow("is_host");
                    final int _cursorIndexOfAssetCount = _cursor.getColumnIndexOrThrow("asset_count");
                    final int _cursorIndexOfAcceptedAt = _cursor.getColumnIndexOrThrow("acceptedat");
                    final int _cursorIndexOfExpectedGuests = _cursor.getColumnIndexOrThrow("expected_guests");
                    final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
                    final int _cursorIndexOfGuestToken = _cursor.getColumnIndexOrThrow("guestToken");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
                    final int _cursorIndexOfHostNames = _cursor.getColumnIndexOrThrow("hostNames");
                    // The list is presized with the row count. An empty table gives an empty list,
                    // never null.
                    final List<Event> _result = new ArrayList<>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row
                    // exactly once, in cursor order.
                    while (_cursor.moveToNext()) {
                        final Event _item;
                        _item = new Event();
                        _item.id = _cursor.getLong(_cursorIndexOfId);
                        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                        _item.type = _cursor.getString(_cursorIndexOfType);
                        _item.hash = _cursor.getString(_cursorIndexOfHash);
                        _item.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
                        _item.accepted = _cursor.getInt(_cursorIndexOfAccepted);
                        _item.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
                        // Any nonzero stored value reads as true: 1 and 2 both give true, and only
                        // 0 gives false.
                        _item.isAdmin = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsHost);
                        _item.isHost = _tmp_1 != 0;
                        _item.assetCount = _cursor.getInt(_cursorIndexOfAssetCount);
                        _item.acceptedAt = _cursor.getLong(_cursorIndexOfAcceptedAt);
                        _item.expectedGuests = _cursor.getInt(_cursorIndexOfExpectedGuests);
                        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _item.guestToken = _cursor.getString(_cursorIndexOfGuestToken);
                        _item.name = _cursor.getString(_cursorIndexOfName);
                        _item.userId = _cursor.getLong(_cursorIndexOfUserId);
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfHostNames);
                        // The stored text goes back through the converter, the inverse of
                        // fromHostNames in the bind methods.
                        _item.hostNames = converters.toHostNames(_tmp_2);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here. The query object stays acquired because the
                    // next compute reuses it.
                    _cursor.close();
                }
            }

            // The query object is released only when this ComputableLiveData is garbage collected,
            // since until then an invalidation may call compute and run the query again.
            @Override
            protected void finalize() {
                statement.release();
            }
        }.getLiveData();
    }

    /**
     * Reloads on writes in the same way as observeEvents, but for a single row. The posted value
     * is null while no row matches, and a later write that adds the row posts the event.
     */
    @Override
    LiveData<Event> observeEvent(final long id) {
        // The bound integer is compared with LIKE. A number has no wildcard characters, so the
        // comparison matches rows whose id has the same text: id 42 matches only 42.
        final String sql = "SELECT * FROM event WHERE id LIKE ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
	// The id is bound once here. Every recompute reuses this binding, since the id never changes
	// for this LiveData.
	statement.bindLong(1, id);
        return new ComputableLiveData<Event>(database.getQueryExecutor()) {
            private InvalidationTracker.Observer observer;

            @Override
            protected Event compute() {
                if (observer == null) {
                    observer = new InvalidationTracker.Observer("event") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
                    final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
                    final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("time_zone");
                    final int _cursorIndexOfAccepted = _cursor.getColumnIndexOrThrow("accepted");
                    final int _cursorIndexOfGuestCount = _cursor.getColumnIndexOrThrow("guest_count");
                    final int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
                    final int _cursorIndexOfIsHost = _cursor.getColumnIndexOrThrow("is_host");
                    final int _cursorIndexOfAssetCount = _cursor.getColumnIndexOrThrow("asset_count");
                    final int _cursorIndexOfAcceptedAt = _cursor.getColumnIndexOrThrow("acceptedat");
                    final int _cursorIndexOfExpectedGuests = _cursor.getColumnIndexOrThrow("expected_guests");
                    final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
                    final int _cursorIndexOfGuestToken = _cursor.getColumnIndexOrThrow("guestToken");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
                    final int _cursorIndexOfHostNames = _cursor.getColumnIndexOrThrow("hostNames");
                    final Event _result;
                    // Only the first matching row is read. When moveToFirst is false, no row
                    // matched and the result is null.
                    if (_cursor.moveToFirst()) {
                        _result = new Event();
                        _result.id = _cursor.getLong(_cursorIndexOfId);
                        _result.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                        _result.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                        _result.type = _cursor.getString(_cursorIndexOfType);
                        _result.hash = _cursor.getString(_cursorIndexOfHash);
                        _result.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
                        _result.accepted = _cursor.getInt(_cursorIndexOfAccepted);
                        _result.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
                        _result.isAdmin = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsHost);
                        _result.isHost = _tmp_1 != 0;
                        _result.assetCount = _cursor.getInt(_cursorIndexOfAssetCount);
                        _result.acceptedAt = _cursor.getLong(_cursorIndexOfAcceptedAt);
                        _result.expectedGuests = _cursor.getInt(_cursorIndexOfExpectedGuests);
                        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result.guestToken = _cursor.getString(_cursorIndexOfGuestToken);
                        _result.name = _cursor.getString(_cursorIndexOfName);
                        _result.userId = _cursor.getLong(_cursorIndexOfUserId);
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfHostNames);
                        _result.hostNames = converters.toHostNames(_tmp_2);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released at collection time for the same reason as in observeEvents: the bound
                // query stays usable for every recompute until then.
                statement.release();
            }
        }.getLiveData();
    }

    /**
     * Saves one event and replaces any conflicting row. The transaction commits only if the insert
     * returns without throwing.
     */
    @Override
    void insertEvent(final Event event) {
        // beginTransaction, setTransactionSuccessful and endTransaction have to run in this order.
        // endTransaction commits only if success was marked, otherwise it rolls back.
        database.beginTransaction();
        try {
            insertOrReplaceAdapter.insert(event);
            // If insert throws, this line is skipped, so endTransaction in finally rolls the
            // insert back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts every event in one transaction with abort-on-conflict. If any event conflicts with
     * an existing row or with an earlier event in the same array, the exception skips the commit
     * and none of the batch is kept. An empty array inserts nothing and commits an empty
     * transaction.
     */
    @Override
    void insertEvents(final Event... events) {
        database.beginTransaction();
        try {
            insertAdapter.insert(events);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Synchronous counterpart of observeEvent. It runs once on the calling thread, registers no
     * observer and returns the first matching event, or null when none matches.
     */
    @Override
    Event getEvent(final long id) {
        // Uses the same LIKE comparison as observeEvent, so both methods agree on which row an id
        // finds.
        final String sql = "SELECT * FROM event WHERE id LIKE ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
	statement.bindLong(1, id);
        // A single read needs no transaction here. The query runs once and its cursor is copied
        // before the method returns.
        final Cursor _cursor = database.query(statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
            final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
            final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("time_zone");
            final int _cursorIndexOfAccepted = _cursor.getColumnIndexOrThrow("accepted");
            final int _cursorIndexOfGuestCount = _cursor.getColumnIndexOrThrow("guest_count");
            final int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
            final int _cursorIndexOfIsHost = _cursor.getColumnIndexOrThrow("is_host");
            final int _cursorIndexOfAssetCount = _cursor.getColumnIndexOrThrow("asset_count");
            final int _cursorIndexOfAcceptedAt = _cursor.getColumnIndexOrThrow("acceptedat");
            final int _cursorIndexOfExpectedGuests = _cursor.getColumnIndexOrThrow("expected_guests");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfGuestToken = _cursor.getColumnIndexOrThrow("guestToken");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfHostNames = _cursor.getColumnIndexOrThrow("hostNames");
            final Event _result;
            // When several rows match, only the first is returned. When none match, the method
            // returns null rather than throwing.
            if (_cursor.moveToFirst()) {
                _result = new Event();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                _result.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.hash = _cursor.getString(_cursorIndexOfHash);
                _result.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
                _result.accepted = _cursor.getInt(_cursorIndexOfAccepted);
                _result.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
                _result.isAdmin = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsHost);
                _result.isHost = _tmp_1 != 0;
                _result.assetCount = _cursor.getInt(_cursorIndexOfAssetCount);
                _result.acceptedAt = _cursor.getLong(_cursorIndexOfAcceptedAt);
                _result.expectedGuests = _cursor.getInt(_cursorIndexOfExpectedGuests);
                _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _result.guestToken = _cursor.getString(_cursorIndexOfGuestToken);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.userId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfHostNames);
                _result.hostNames = converters.toHostNames(_tmp_2);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // The query object is released right after the single read and goes back to Room's
            // pool. It is released after the cursor closes because the cursor came from it.
            statement.release();
        }
    }

    /**
     * Reads every row once into a new list on the calling thread. An empty table gives an empty
     * list, never null, and later writes do not change the returned list.
     */
    @Override
    List<Event> getEvents() {
        final String sql = "SELECT * FROM event";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 0);
        final Cursor _cursor = database.query(statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
            final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
            final int _cursorIndexOfTimeZone = _cursor.getColumnIndexOrThrow("time_zone");
            final int _cursorIndexOfAccepted = _cursor.getColumnIndexOrThrow("accepted");
            final int _cursorIndexOfGuestCount = _cursor.getColumnIndexOrThrow("guest_count");
            final int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
            final int _cursorIndexOfIsHost = _cursor.getColumnIndexOrThrow("is_host");
            final int _cursorIndexOfAssetCount = _cursor.getColumnIndexOrThrow("asset_count");
            final int _cursorIndexOfAcceptedAt = _cursor.getColumnIndexOrThrow("acceptedat");
            final int _cursorIndexOfExpectedGuests = _cursor.getColumnIndexOrThrow("expected_guests");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfGuestToken = _cursor.getColumnIndexOrThrow("guestToken");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfHostNames = _cursor.getColumnIndexOrThrow("hostNames");
            // Presizing with getCount avoids regrowing the list for large tables. A count of zero
            // simply gives an empty list.
            final List<Event> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Event _item;
                _item = new Event();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                _item.type = _cursor.getString(_cursorIndexOfType);
                _item.hash = _cursor.getString(_cursorIndexOfHash);
                _item.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
                _item.accepted = _cursor.getInt(_cursorIndexOfAccepted);
                _item.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAdmin);
                _item.isAdmin = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsHost);
                _item.isHost = _tmp_1 != 0;
                _item.assetCount = _cursor.getInt(_cursorIndexOfAssetCount);
                _item.acceptedAt = _cursor.getLong(_cursorIndexOfAcceptedAt);
                _item.expectedGuests = _cursor.getInt(_cursorIndexOfExpectedGuests);
                _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                _item.guestToken = _cursor.getString(_cursorIndexOfGuestToken);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.userId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfHostNames);
                _item.hostNames = converters.toHostNames(_tmp_2);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Released in finally, as in getEvent, so the pooled query goes back even if reading a
            // row throws.
            statement.release();
        }
    }

    // Runs the base implementation inside a single transaction.
    @Override
    void replaceEvents(final Event... events) {
        database.beginTransaction();
        try {
            // setTransactionSuccessful is reached only if the base method returns normally, so an
            // exception from it rolls back every write it made on this database during the call.
            super.replaceEvents(events);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Empties the table through the shared statement. The statement is acquired before the
     * transaction and released in finally after the transaction ends, so it goes back for reuse
     * even when the delete throws.
     */
    @Override
    void deleteAllEvents() {
        final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            // The count of deleted rows is ignored. An already empty table deletes zero rows and
            // still commits.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Release comes after endTransaction, so the statement is not handed to another caller
            // while this transaction is still open.
            deleteAllStatement.release(stmt);
        }
    }
}
