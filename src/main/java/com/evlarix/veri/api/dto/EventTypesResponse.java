/*
 * Gson target that reads the event_types JSON object as a map from string key to EventType.
 */
package com.evlarix.veri.api.dto;

import com.google.gson.annotations.SerializedName;
import com.evlarix.veri.model.EventType;

import java.util.Map;

public class EventTypesResponse {

    @SerializedName(value = "event_types")
    public Map<String, EventType> eventTypes;
}
