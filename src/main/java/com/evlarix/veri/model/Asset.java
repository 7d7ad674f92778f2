/*
 * One photo or video item as Gson reads it, with its size, storage key, owner, likes and
 * full-length video details, sortable by its timestamp.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson fills this from JSON by the SerializedName keys. It is also Java-serializable.
 */
public class Asset implements Serializable, Comparable<Asset>
{
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String userName;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("s3_path")
    public String mediaKey;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("type")
    public int type;
    @SerializedName("likes_count")
    public int likeCount;
    @SerializedName("is_liked")
    public boolean liked;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("full_length_video_available")
    public boolean hiResAvailable;
    @SerializedName("full_length_video_type")
    public String filteredExtension;
    @SerializedName("full_length_video_length")
    public int duration;
    @SerializedName("original_file_name")
    public String originalFileName;

    /**
     * The field name differs from its JSON key; the value comes straight from that key and nothing
     * here derives it.
     */
    @SerializedName("full_length_video_client_unavailable")
    public boolean processed;

    @SerializedName("size")
    public int size;

    @SerializedName("uuid")
    public String uuid;

    /**
     * Orders by timestamp, oldest first. Comparing 100 against 200 gives -1, so 100 sorts ahead.
     */
    @Override
    public int compareTo(Asset mediaItem)
    {
        // Long.compare is used rather than a subtraction cast to int, which could overflow or flip
        // the sign for timestamps far apart.
        return Long.compare(timestamp, mediaItem.timestamp);
    }
}
