/*
 * Argument to acceptInvite; accepted is sent as an int, not a boolean.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class EventAcceptance {
  @SerializedName("event_id")
  public long eventId;
  @SerializedName("accepted")
  public int accepted;
}
