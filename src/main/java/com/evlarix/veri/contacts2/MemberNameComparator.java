/*
 * Orders participants by name ignoring case; GuestListCallback uses it for invites matched to a
 * device contact, so "bob" sorts after "Anna".
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.model.Participant;

import java.util.Comparator;

class MemberNameComparator implements Comparator<Participant> {
  final GuestListCallback owner;

  MemberNameComparator(GuestListCallback owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Participant invitee, Participant invitee2) {
    return invitee.name.compareToIgnoreCase(invitee2.name);
  }
}
