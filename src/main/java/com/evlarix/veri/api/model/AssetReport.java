/*
 * Argument to reportAsset: the asset's id and a free-text reason.
 */
package com.evlarix.veri.api.model;

import com.google.gson.annotations.SerializedName;

public class AssetReport {
  @SerializedName("asset_id")
  public long assetId;
  @SerializedName("reason")
  public String reason;
}
