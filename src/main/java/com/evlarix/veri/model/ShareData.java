/*
 * Plain holder, with no logic, of one event's share details and media counts.
 */
package com.evlarix.veri.model;

public class ShareData
{
    public Event event;
    public String date;
    public int photoCount;
    public int videoCount;
    public String eventName;
    public boolean singleEvent;
}
