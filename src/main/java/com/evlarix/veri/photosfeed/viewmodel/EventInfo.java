package com.evlarix.veri.photosfeed.viewmodel;

/**
 * Plain data holder for an event; no behavior.
 */
public class EventInfo {
    public String title;
    public String code;
    public long startTime;
    public long endTime;
    public long eventId;
    public boolean canUpload;
    public boolean isHost;

}
