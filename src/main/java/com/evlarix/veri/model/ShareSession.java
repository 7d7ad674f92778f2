/*
 * Plain holder of a session's id, its event's id, and start and stop times.
 */
package com.evlarix.veri.model;

public class ShareSession
{
    public long eventId;
    public long id;
    public long startTime;
    public long stopTime;
}
