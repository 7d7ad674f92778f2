/*
 * Gson model of one invitee; the JSON key contact_info is read into address.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

public class InviteItem
{
    @SerializedName("type") 
    public int type;
    @SerializedName("name") 
    public String name;
    @SerializedName("contact_info") 
    public String address;

    /**
     * Transient, so Gson leaves it out of JSON; it starts true.
     */
    public transient boolean valid = true;
}
