/*
 * Gson-mapped body holding a type string and a list of host names.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HostsRequest {
  @SerializedName("type")
  public String type;

  @SerializedName("host_names")
  public List<String> hostNames;
}
