package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body for unregisterToken, holding only the token string.
 */
public class TokenRequest {
  @SerializedName("token")
  public String token;
}
