package com.evlarix.veri.repository.event.framework;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Room type converter for the host names column: the list is stored as a JSON array.
 */
public class Converters {
    private final Gson gson = new Gson();

    public String fromHostNames(List<String> hostNames) {
        return hostNames == null ? null : gson.toJson(hostNames);
    }

    public List<String> toHostNames(String value) {
        return value == null ? null : gson.fromJson(value, new TypeToken<List<String>>() {}.getType());
    }
}
