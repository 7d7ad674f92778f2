/*
 * Pairs a contact string with a name; EventInvites carries a list of these.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class ContactInfo {
  @SerializedName("contact_info")
  public String contactInfo;
  @SerializedName("name")
  public String name;
}
