/*
 * Serializable record whose public fields Gson fills from the snake_case JSON keys named in each
 * SerializedName annotation, such as asset_id into assetId and s3_path into s3Path.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AssetShare implements Serializable
{
    @SerializedName("id")
    public long id;

    @SerializedName("asset_id")
    public long assetId;

    @SerializedName("s3_path")
    public String s3Path;

    @SerializedName("asset_type")
    public int assetType;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("type")
    public int type;

    @SerializedName("event_id")
    public long eventId;

    @SerializedName("friend_id")
    public long friendId;

    @SerializedName("text")
    public String text;
}
