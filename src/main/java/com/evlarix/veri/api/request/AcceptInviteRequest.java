/*
 * Gson-mapped body carrying an event id and an integer accepted value.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

public class AcceptInviteRequest {
  @SerializedName("event_id")
  public long eventId;

  @SerializedName("accepted")
  public int accepted;
}
