/*
 * Argument to postInvites: the event id, the InviteItem list and a source string.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.InviteItem;

import java.util.List;

public class InviteRequest {
  @SerializedName("event_id")
  public long eventId;
  @SerializedName("invites")
  public List<InviteItem> invites;
  @SerializedName("source")
  public String source;
}
