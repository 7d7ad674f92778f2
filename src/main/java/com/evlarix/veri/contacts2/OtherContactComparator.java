/*
 * Orders unmatched phone invites by their raw contactInfo ignoring case, not by the formatted
 * contactInfoReadable shown to the user.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.model.Participant;

import java.util.Comparator;

class OtherContactComparator implements Comparator<Participant> {
  final GuestListCallback owner;

  OtherContactComparator(GuestListCallback owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Participant invitee, Participant invitee2) {
    return invitee.contactInfo.compareToIgnoreCase(invitee2.contactInfo);
  }
}
