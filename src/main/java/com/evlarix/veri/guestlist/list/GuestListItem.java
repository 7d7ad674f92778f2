/*
 * Per-row display data for the guest list, including edit and remove permissions.
 */
package com.evlarix.veri.guestlist.list;

import com.evlarix.veri.model.Guest;

public class GuestListItem {
    public String name;
    public long guestId;
    public boolean canEdit;
    public boolean canRemove;
    public Guest guest;
    public String role;
}
