/*
 * Builds the ordered guest list from a getGuests response and hands it to
 * GuestListViewModel.publishGuests. Registered guests come first, sorted by name. Each pending
 * invite becomes a placeholder Participant with id -1 for email or 0 for phone. A placeholder that
 * matches a device contact takes that contact's name; unmatched email and phone invites go into
 * separate groups, and each group is sorted. Finally the current user is moved to the top, and the
 * loading flag is cleared on both success and error.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.InvitesAndGuests;
import com.evlarix.veri.contacts.ContactValidator;
import com.evlarix.veri.model.Invitee;
import com.evlarix.veri.model.Participant;
import com.evlarix.veri.model.Tag;
import com.evlarix.veri.viewmodel.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GuestListCallback extends Callback<InvitesAndGuests> {
  final GuestListViewModel viewModel;

  GuestListCallback(GuestListViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public void onSuccess(InvitesAndGuests response, Object... tag) {

    List<Participant> guests = new ArrayList<>(response.guests);
    List<Invitee> invites = response.invites;
    Collections.sort(guests, new GuestNameComparator(this));
    List<Participant> members = new ArrayList<>();
    List<Participant> others = new ArrayList<>();
    List<Participant> otherPhones = new ArrayList<>();
    new ArrayList<>();
    new ArrayList<>();
    // Phone invites are checked against getAllContacts and email invites against getContacts.
    List<Tag> allContactsList = viewModel.contactRepository.getAllContacts();
    List<Tag> emailContactsList = viewModel.contactRepository.getContacts();
    for (Invitee invite : invites) {
      Participant invitee = new Participant();
      invitee.name = "";
      if (invite.type == 1) {
        // this is an email
        invitee.id = -1L;
      } else if (invite.type == 0) {
        // this is a phone number
        invitee.id = 0L;
      }
      // The placeholder name stays "" when no contact matches, so publishGuests shows
      // contactInfoReadable for it instead.
      invitee.contactInfo = invite.contactInfo;

      boolean nameFound = false;
      if (invite.type == 0) {
        invitee.contactInfoReadable = ContactValidator.formatPhoneNumber(invite.contactInfo);
        for (Tag contact : allContactsList) {
          // Phone numbers must match exactly, while emails below are compared ignoring case; the
          // first matching contact wins.
          if (contact.phoneNumber.equals(invite.contactInfo)) {
            invitee.name = contact.name;
            members.add(invitee);
            nameFound = true;
            break;
          }
        }
        if (!nameFound) {
          otherPhones.add(invitee);
        }
      } else {
        invitee.contactInfoReadable = invite.contactInfo;
        for (Tag contact : emailContactsList) {
          if (contact.email.equalsIgnoreCase(invite.contactInfo)) {
            invitee.name = contact.name;
            members.add(invitee);
            nameFound = true;
            break;
          }
        }
        if (!nameFound) {
          others.add(invitee);
        }
      }
    }
    // Final order is registered guests, contact-matched invites by name, unmatched emails by
    // address, then unmatched phones by raw number. For example, guests [Zoe, amy], a phone invite
    // matching contact Carl and an unmatched b@x give amy, Zoe, Carl, b@x.
    Collections.sort(members, new MemberNameComparator(this));
    Collections.sort(others, new ContactComparator(this));
    Collections.sort(otherPhones, new OtherContactComparator(this));
    guests.addAll(members);
    guests.addAll(others);
    guests.addAll(otherPhones);
    // Placeholders have ids -1 or 0, so only a registered guest row can match the current user. If
    // Zoe is the current user in the example above, the list becomes Zoe, amy, Carl, b@x.
    long creator = viewModel.serviceLocator.getUserRepo().getCurrentUser().id;
    Participant creatorCopy = null;
    for (Participant guest : guests) {
      if (guest.id == creator) {
        creatorCopy = guest;
        break;
      }
    }
    if (creatorCopy != null) {
      guests.remove(creatorCopy);
      guests.add(0, creatorCopy);
    }
    viewModel.loadingState.b(false);
    viewModel.publishGuests(guests);
  }

  @Override
  public void onError(String errorMessage) {
    viewModel.loadingState.b(false);
    viewModel.getMessages().b(new Event<>(errorMessage));
  }
}
