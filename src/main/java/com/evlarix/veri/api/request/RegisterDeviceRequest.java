package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

/*
  Registers the current device with the given push token on the platform.
 */
public class RegisterDeviceRequest {
  @SerializedName("platform")
  public String platform;

  /**
   * Push token for this device, sent with the platform and build details.
   */
  @SerializedName("token")
  public String token;

  @SerializedName("app_version")
  public String appVersion;

  @SerializedName("build_type")
  public String buildType;
}
