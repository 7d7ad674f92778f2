/*
 * Gson target holding the list of Asset found under the assets key.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.Asset;

import java.util.List;

public class AssetsResponse {

    @SerializedName(value = "assets")
    public List<Asset> assets;
}
