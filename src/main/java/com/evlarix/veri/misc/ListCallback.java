/*
 * Abstract callback that receives a list of Event results through onResult.
 */
package com.evlarix.veri.misc;

import com.evlarix.veri.model.Event;

import java.util.List;

public abstract class ListCallback {
    public abstract void onResult(List<Event> events);
}
