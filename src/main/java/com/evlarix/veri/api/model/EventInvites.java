package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body for updateInviteNames: the event and its invites with the names found in contacts.
 */
public class EventInvites {
  @SerializedName("event_id")
  public long eventId;
  @SerializedName("invites")
  public List<ContactInfo> invites;
}
