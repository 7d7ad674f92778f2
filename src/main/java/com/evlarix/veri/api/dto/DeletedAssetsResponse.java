/*
 * Gson target that maps the deleted_assets JSON array onto a list of Asset.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.Asset;

import java.util.List;

public class DeletedAssetsResponse {
    @SerializedName(value = "deleted_assets")
    public List<Asset> deletedAssets;
}
