/*
 * Argument to fetchEventHash, filtering by event type and a list of host names.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventFilter {
  @SerializedName("type")
  public String type;

  @SerializedName("host_names")
  public List<String> hostNames;
}
