/*
 * Gson-mapped body pairing an id and hash with a list of email addresses.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserEmailsRequest {
  @SerializedName("id")
  public long id;

  @SerializedName("hash")
  public String hash;

  @SerializedName("emails")
  public List<String> emails;
}
