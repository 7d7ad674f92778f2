/*
 * Argument to updateUserSettings carrying name, email and the upload-notification and Wi-Fi-only
 * flags.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings {
  @SerializedName("name")
  public String name;
  @SerializedName("email")
  public String email;
  @SerializedName("notify_on_upload")
  public boolean notifyOnUpload;
  @SerializedName("wifi_only")
  public boolean wifiOnly;
}
