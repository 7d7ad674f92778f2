package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON keys are camelCase and differ from the field names, so numFeedViews fills feedViews.
 */
public class ReviewState
{
    @SerializedName("numFeedViews")
    public int feedViews;
    @SerializedName("numPhotosDownloaded")
    public int photosDownloaded;
    @SerializedName("numPhotosLiked")
    public int photosLiked;
    @SerializedName("eventId")
    public long eventId;
    @SerializedName("reviewCellDismissed")
    public boolean dismissed;
}
