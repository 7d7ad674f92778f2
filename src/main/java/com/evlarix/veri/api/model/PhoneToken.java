/*
 * Argument to lookupAccount pairing a phone number with a token.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class PhoneToken {
  @SerializedName("phone")
  public String phone;
  @SerializedName("token")
  public String token;
}
