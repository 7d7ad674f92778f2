/*
 * Argument to createAccount; each field maps to the snake_case key named in its Gson annotation.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountSetup {
  @SerializedName("name")
  public String name;
  @SerializedName("phone")
  public String phone;
  @SerializedName("phone_token")
  public String phoneToken;
  @SerializedName("notify_on_upload")
  public boolean notifyOnUpload;
  @SerializedName("emails")
  public List<String> emails;
  /**
   * eventId is a primitive long, so Gson always writes it, as 0 when never set.
   */
  @SerializedName("event_id")
  public long eventId;
  @SerializedName("event_hash")
  public String eventHash;
  @SerializedName("verified")
  public boolean verified;
}
