/*
 * Guest of an event as read from JSON.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

public class Guest
{
    @SerializedName("name")
    public String name;
    @SerializedName("id")
    public long id;
    /**
     * The JSON "host" flag fills isAdmin.
     */
    @SerializedName("host")
    public boolean isAdmin;
    @SerializedName("image_count")
    public int photoCount;
    @SerializedName("video_count")
    public int videoCount;
    /**
     * The raw contact_info; its display form, contact_info_readable, fills formattedAddress.
     */
    @SerializedName("contact_info")
    public String contact;
    @SerializedName("contact_info_readable")
    public String formattedAddress;
}
