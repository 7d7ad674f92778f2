package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body for sendReminders: the event and the contacts to remind.
 */
public class EventInvites {
  @SerializedName("event_id")
  public long eventId;
  @SerializedName("invites")
  public List<ContactInfo> invites;
}
