/*
 * Gson target pairing an event's guests, read from event_guests, with its invites as ContactInfo
 * entries; a missing key leaves that list null.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.ContactInfo;
import com.evlarix.veri.model.Guest;

import java.util.List;

public class EventGuestsAndInvites {
    @SerializedName(value = "event_guests")
    public List<Guest> eventGuests;

    @SerializedName(value = "invites")
    public List<ContactInfo> invites;
}
