/*
 * Argument to verifyPhone pairing a phone number with a numeric code.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class PhoneVerification {
  @SerializedName("phone")
  public String phone;
  @SerializedName("code")
  public int code;
}
