package com.evlarix.veri.model;

/**
 * Holds four long time values with no JSON names, all starting at 0.
 */
public class Stats
{
    public long updatedAt;
    public long createdAt;
    public long viewedAt;
    public long sentAt;
}
