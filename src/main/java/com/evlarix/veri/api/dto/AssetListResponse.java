/*
 * Gson target that reads the assets JSON array into a list of Asset.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.Asset;

import java.util.List;

public class AssetListResponse {
    @SerializedName(value = "assets")
    public List<Asset> assets;
}
