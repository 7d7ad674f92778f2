/*
 * Mutable holder for one guest's id, name, address, selection and validity flags.
 */
package com.evlarix.veri.guestlist.list;

public class GuestInfo {
    public long guestId;
    public String name;
    public String address;
    public boolean selected;
    public boolean valid;
}
