/*
 * Holds a private token string that only its setter can assign.
 */
package com.evlarix.veri.api.request;

public class TokenRequest {
  private String token;
  public void setToken(String token) { this.token = token; }
}
