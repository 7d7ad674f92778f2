/*
 * Plain data holder for a guest's id, display name, email, and confirmed and host flags.
 */
package com.evlarix.veri.contacts2;

public class GuestRecord {
  public long guestId;
  public String displayName;
  public String email;
  public boolean isConfirmed;
  public boolean isHost;
}
