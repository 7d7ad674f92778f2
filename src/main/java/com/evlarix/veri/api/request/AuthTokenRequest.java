package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

/*
  Request to authenticate the current device with the backend.
 */
public class AuthTokenRequest {
  /**
   * Body for authenticate, which replies with a UserProfile.
   */
  @SerializedName("token")
  public String token;
}
