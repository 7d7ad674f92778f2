/*
 * Gson target carrying two lists, invites as ContactInfo entries and guests as Guest entries, each
 * under its own JSON key.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.ContactInfo;
import com.evlarix.veri.model.Guest;

import java.util.List;

public class InvitesAndGuestsResponse {

    @SerializedName(value = "invites")
    public List<ContactInfo> invites;

    @SerializedName(value = "guests")
    public List<Guest> guests;
}
