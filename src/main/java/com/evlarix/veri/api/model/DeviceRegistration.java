/*
 * Argument to registerDevice: a token string plus the app version, platform and build type, each
 * sent as plain text.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRegistration {
  @SerializedName("token")
  public String token;
  @SerializedName("app_version")
  public String appVersion;
  @SerializedName("platform")
  public String platform;
  @SerializedName("build_type")
  public String buildType;
}
