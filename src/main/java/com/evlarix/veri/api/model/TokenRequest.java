package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body for validateSessionToken, holding only the token string.
 */
public class TokenRequest {
  @SerializedName("token")
  public String token;
}
