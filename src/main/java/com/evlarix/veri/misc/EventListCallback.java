/*
 * Receives a loaded list of events, as SingleAssetViewActivity.onResume uses.
 */
package com.evlarix.veri.misc;

import com.evlarix.veri.model.Event;

import java.util.List;

public abstract class EventListCallback {
    public abstract void onEventsLoaded(List<Event> results);
}
