/*
 * Argument to createEvent with Gson key names; toString renders it for logs with host names joined
 * by commas.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// for creating an event
public class CreateEventRequest {
  @SerializedName("start_time")
  public long startTime;

  @SerializedName("end_time")
  public long endTime;

  @SerializedName("type")
  public String type;

  @SerializedName("name")
  public String name;

  @SerializedName("time_zone")
  public String timeZone;

  @SerializedName("hash")
  public String hash;

  @SerializedName("host_names")
  public List<String> hostNames;


  @Override
  public String toString() {
    // Appends each host followed by a comma, so hostNames ["a", "b"] builds "a,b,"; a null list
    // leaves the builder empty.
    StringBuilder hostbuilder = new StringBuilder();
    if (hostNames != null) for (String host: hostNames) {
      hostbuilder.append(host + ",");
    }
    String names = hostbuilder.toString();
    // Drops the single trailing comma, turning "a,b," into "a,b"; an empty string is left as it
    // is.
    if (names != null && names.length() > 0 && names.charAt(names.length() - 1) == ',') {
      names = names.substring(0, names.length() -1);
    }
    // The hash field is not included in this text.
    return "CreateEventRequest: " + name + ", " + type + ", start: " + startTime + ", end: " + endTime + ", tz: " + timeZone + ", hostnames: " + names;
  }
}
