/*
 * Gson-mapped body reporting an asset by id with a reason string.
 */
package com.evlarix.veri.api.request;

import com.google.gson.annotations.SerializedName;

public class ReportAssetRequest {
  @SerializedName("asset_id")
  public long assetId;

  @SerializedName("reason")
  public String reason;
}
