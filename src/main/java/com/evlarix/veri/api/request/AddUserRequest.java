/*
 * Gson-mapped body for adding a user, with name, phone, phone token, email list, notify
 * preference, verified flag and the event's id and hash. Each field is written under its
 * snake_case key, such as phoneToken as phone_token.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddUserRequest {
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

  @SerializedName("event_id")
  public long eventId;

  @SerializedName("event_hash")
  public String eventHash;

  @SerializedName("verified")
  public boolean verified;
}
