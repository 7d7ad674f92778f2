/*
 * Serializable holder for one Asset, read from the JSON key asset.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.Asset;

import java.io.Serializable;

public class AssetWrapper implements Serializable {
    @SerializedName(value = "asset")
    public Asset asset;
}
