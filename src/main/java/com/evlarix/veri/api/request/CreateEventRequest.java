/*
 * Gson-mapped body for creating an event from start and end times, name, type, time zone, hash and
 * host names, plus a readable toString.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateEventRequest {
  @SerializedName("start_time")
  public long startTime;

  @SerializedName("end_time")
  public long endTime;

  @SerializedName("name")
  public String name;

  @SerializedName("type")
  public String type;

  @SerializedName("time_zone")
  public String timeZone;

  @SerializedName("hash")
  public String hash;

  @SerializedName("host_names")
  public List<String> hostNames;

  @Override
  public String toString() {
    // Joins host names with commas; a null list leaves the builder empty.
    StringBuilder builder = new StringBuilder();
    if (hostNames != null) {
      for (String name : hostNames) {
        builder.append(name + ",");
      }
    }

    // Drops the trailing comma the loop leaves, so hosts Ann and Bo give "Ann,Bo" rather than
    // "Ann,Bo,"; with no hosts nothing is trimmed.
    String concat = builder.toString();
    if (concat != null && concat.length() > 0 &&
      concat.charAt(concat.length() - 1) == ',') {
      concat = concat.substring(0, concat.length() - 1);
    }

    return "CreateEventRequest: " + name + ", " + type  +
      ", start: " + startTime + ", end: " + endTime + ", tz: " + timeZone +
      ", hostnames: " + concat;
  }
}
