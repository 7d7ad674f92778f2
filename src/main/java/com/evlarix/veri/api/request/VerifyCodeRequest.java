/*
 * Gson-mapped body pairing a phone string with an integer code.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

public class VerifyCodeRequest {
  @SerializedName("phone")
  public String phone;

  @SerializedName("code")
  public int code;
}
