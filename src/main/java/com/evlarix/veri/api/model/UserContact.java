/*
 * Argument to submitEmails: an id, a list of email addresses and a hash string.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserContact {
  @SerializedName("id")
  public long id;
  @SerializedName("emails")
  public List<String> emails;
  @SerializedName("hash")
  public String hash;
}
