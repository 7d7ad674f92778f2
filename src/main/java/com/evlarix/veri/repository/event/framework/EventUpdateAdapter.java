/*
 * Supplies the update SQL for an Event row matched by id. Every column, including id, is set from
 * a placeholder, and the final placeholder in the WHERE clause selects the row. OR ABORT makes a
 * constraint conflict fail the statement rather than overwrite another row.
 */
package com.evlarix.veri.repository.event.framework;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;

import com.evlarix.veri.model.Event;

class EventUpdateAdapter extends EntityDeletionOrUpdateAdapter<Event> {
  final EventDao_Impl dao;

  EventUpdateAdapter(EventDao_Impl dao, RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  @Override
  public String c() {
    return "UPDATE OR ABORT `Event` SET `id` = ?,`start_time` = ?,`end_time` = ?,`type` = ?,`hash` = ?,`time_zone` = ?,`accepted` = ?,`guest_count` = ?,`isAdmin` = ?,`is_host` = ?,`asset_count` = ?,`acceptedat` = ?,`expected_guests` = ?,`updated_at` = ?,`guestToken` = ?,`name` = ?,`userId` = ?,`hostNames` = ? WHERE `id` = ?";
  }

}
