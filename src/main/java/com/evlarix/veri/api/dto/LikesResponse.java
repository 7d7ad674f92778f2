/*
 * Gson target for the guests under likes, plus a likes_count integer that is read as sent, not
 * counted from the list.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.Guest;

import java.util.List;

public class LikesResponse {
    @SerializedName(value = "likes")
    public List<Guest> likes;

    @SerializedName(value = "likes_count")
    public int likesCount;
}
