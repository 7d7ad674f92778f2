package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson fills this from JSON by the SerializedName keys. It is also Java-serializable.
 */
public class MediaItem implements Serializable, Comparable<MediaItem>
{
    @SerializedName("id")
    public long mediaId;
    @SerializedName("name")
    public String name;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("s3_path")
    public String s3Path;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("type")
    public int type;
    @SerializedName("likes_count")
    public int likesCount;
    @SerializedName("is_liked")
    public boolean liked;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("full_length_video_available")
    public boolean fullLengthVideoAvailable;
    @SerializedName("full_length_video_type")
    public String fullLengthVideoType;
    @SerializedName("full_length_video_length")
    public int fullLengthVideoLength;
    @SerializedName("original_file_name")
    public String originalFileName;

    @SerializedName("full_length_video_client_unavailable")
    public boolean fullLengthVideoClientUnavailable;

    @SerializedName("size")
    public int size;

    /**
     * Orders by timestamp, oldest first. Comparing 100 against 200 gives -1, so 100 sorts ahead.
     */
    @Override
    public int compareTo(MediaItem mediaItem)
    {
        return timestamp > mediaItem.timestamp ? 1 : -1;
    }
}
