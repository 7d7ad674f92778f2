/*
 * Gson-mapped pair of a name and its contact info string.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

public class ContactRequest {
  @SerializedName("name")
  public String name;

  @SerializedName("contact_info")
  public String contactInfo;
}
