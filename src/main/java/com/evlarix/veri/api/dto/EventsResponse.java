/*
 * Gson target holding the list of Event found under the events key.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.Event;

import java.util.List;

public class EventsResponse {

    @SerializedName(value = "events")
    public List<Event> events;
}
