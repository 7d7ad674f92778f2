/*
 * Contact row for guest lists and invites, sorted by name without regard to case.
 */
package com.evlarix.veri.model;

public class ContactEntry implements Comparable<ContactEntry>
{
    public long guestId;
    public String name = "";
    public String phone = "";
    public String email = "";
    public boolean valid;

    public ContactEntry()
    {
        // guestId stays at -1 until it is assigned.
        guestId = -1;
    }

    @Override
    public int compareTo(ContactEntry tag)
    {
        // Compares names only, so entries differing just in phone or e-mail compare equal.
        return name.compareToIgnoreCase(tag.name);
    }
}
