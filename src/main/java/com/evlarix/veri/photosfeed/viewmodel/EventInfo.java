package com.evlarix.veri.photosfeed.viewmodel;

/**
 * Plain data holder for opening the image picker on an event; no behavior. Times are in
 * milliseconds.
 */
public class EventInfo {
    public String eventName;
    public String source;
    public long startTime;
    public long endTime;
    public long eventId;
    public boolean applyFilter;
    public boolean selectAll;

}
