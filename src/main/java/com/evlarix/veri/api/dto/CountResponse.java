/*
 * Gson target for a response carrying one integer under the count key.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;

public class CountResponse {

    @SerializedName(value = "count")
    public int count;
}
