/*
 * Gson target for a response whose only field is the integer action.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;

public class ActionResponse {

    @SerializedName(value = "action")
    public int action;
}
