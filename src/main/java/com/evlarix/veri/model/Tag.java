package com.evlarix.veri.model;

public class Tag implements Comparable<Tag>
{
    public long rank;
    public String name = "";
    public String value = "";
    public String description = "";
    public boolean enabled;

    public Tag()
    {
        // rank stays at -1 until it is assigned.
        rank = -1;
    }

    /**
     * Compares by name, ignoring case, so "abc" and "ABC" compare equal.
     */
    @Override
    public int compareTo(Tag tag)
    {
        return name.compareToIgnoreCase(tag.name);
    }
}
