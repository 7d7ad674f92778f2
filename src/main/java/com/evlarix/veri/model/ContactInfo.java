/*
 * Contact record read from JSON: a name, an int type and the contact_info text.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

public class ContactInfo
{
    @SerializedName("name")
    public String name;
    @SerializedName("type")
    public int type;
    @SerializedName("contact_info")
    public String contactInfo;
}
