package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

import com.evlarix.veri.model.Recipient;

import java.util.List;

/**
 * Body for sendInvites. It carries Recipient objects, unlike InvitesRequest's ContactRequest.
 */
public class InviteRequest {
  // List of users to invite
  @SerializedName("invites")
  public List<Recipient> invites;

  // Id of event that users are being invited to
  @SerializedName("event_id")
  public long eventId;

  // Invitation source
  @SerializedName("source")
  public String source;
}
