package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

/*
  Request used to attempt to verify a phone number for a user.
 */
public class VerifyPhoneRequest {
  /**
   * Body for requestVerification, which answers with a GuestAction.
   */
  @SerializedName("phone")
  public String phone;

  @SerializedName("token")
  public String token;
}
