package com.evlarix.veri.model;

/**
 * Keeps copies of Event fields next to the Event itself, and nothing here keeps them in step.
 */
public class EventSummary
{
    public Event event;
    public String name;
    public int guestCount;
    public int expectedGuests;
    public String hash;
    public boolean selected;
}
