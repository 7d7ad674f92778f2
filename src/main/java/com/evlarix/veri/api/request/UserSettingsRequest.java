/*
 * Gson-mapped user settings body: email, name, and the notify-on-upload and Wi-Fi-only booleans.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

public class UserSettingsRequest {
  @SerializedName("email")
  public String email;

  @SerializedName("name")
  public String name;

  @SerializedName("notify_on_upload")
  public boolean notifyOnUpload;

  @SerializedName("wifi_only")
  public boolean wifiOnly;
}
