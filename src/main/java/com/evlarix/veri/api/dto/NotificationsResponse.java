/*
 * Gson target that reads notifications into an ArrayList of AssetShare entries.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.AssetShare;

import java.util.ArrayList;

public class NotificationsResponse {

    @SerializedName(value = "notifications")
    public ArrayList<AssetShare> notifications;
}
