/*
 * Gson target for a response whose single string field is hash.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;

public class HashResponse {

    @SerializedName(value = "hash")
    public String hash;
}
