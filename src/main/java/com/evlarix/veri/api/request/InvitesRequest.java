package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Passed to updateInviteNames, which takes no callback.
 */
public class InvitesRequest {
  @SerializedName("invites")
  public List<ContactRequest> invites;

  @SerializedName("event_id")
  public long eventId;
}
