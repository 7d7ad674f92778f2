package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON keys are camelCase and differ from the field names, so numFeedViews fills openCount.
 */
public class AssetCacheEntry
{
    @SerializedName("numFeedViews")
    public int openCount;
    @SerializedName("numPhotosDownloaded")
    public int downloadCount;
    @SerializedName("numPhotosLiked")
    public int likeCount;
    @SerializedName("eventId")
    public long eventId;
    @SerializedName("reviewCellDismissed")
    public boolean rateShown;
}
