/*
 * Row model that GuestListViewModel.publishGuests builds for each participant shown in the guest
 * list.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.model.Participant;

public class GuestItem {
  public Participant guest;
  public String role;
  public boolean editable;
  public boolean removable;
  public String displayName;
  public long guestId;
}
