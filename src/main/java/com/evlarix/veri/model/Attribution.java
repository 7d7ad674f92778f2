/*
 * Gson-mapped record of event, host and contact fields received as JSON, with a toString that
 * joins all seven fields into one line.
 */
package com.evlarix.veri.model;

import com.google.gson.annotations.SerializedName;

public class Attribution
{
    @SerializedName("event_name")
    public String eventName;
    @SerializedName("event_type")
    public String eventType;
    @SerializedName("event_id")
    public long eventId;
    @SerializedName("event_hash")
    public String eventHash;
    @SerializedName("host_first_name")
    public String hostFirstName;
    @SerializedName("cohost_first_name")
    public String cohostFirstName;
    @SerializedName("email")
    public String email;

    @Override
    public String toString()
    {
        // String concatenation prints a null field as the text null, so this never throws on
        // missing values.
        return "Attribution -> eventName: " + eventName+", eventType: "+eventType+", eventID: "+eventId+", hash: "+eventHash+
                ", host name: "+hostFirstName+", cohost name: "+cohostFirstName+", email: "+email;
    }
}
