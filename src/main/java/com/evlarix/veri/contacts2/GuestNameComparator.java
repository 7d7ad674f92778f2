/*
 * Orders participants by name ignoring case; GuestListCallback sorts the response's registered
 * guests with it, so every name there must be non-null.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.model.Participant;

import java.util.Comparator;

class GuestNameComparator implements Comparator<Participant> {
  final GuestListCallback owner;

  GuestNameComparator(GuestListCallback owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Participant participant, Participant participant2) {
    return participant.name.compareToIgnoreCase(participant2.name);
  }
}
