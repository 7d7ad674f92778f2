/*
 * Holds a version string and a force flag, which Gson fills from the JSON keys version and force.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
  @SerializedName("version") private String version;
  @SerializedName("force") private boolean force;

  public String getVersion() {
    return version;
  }

  public boolean getForce() {
    return force;
  }
}
