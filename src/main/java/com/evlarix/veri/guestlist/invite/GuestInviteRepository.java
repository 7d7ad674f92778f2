/*
 * Connects the invite screens for one event, whose id is fixed at construction, to the data
 * repository and to the contacts repository. Each network call (loading the event's guests and
 * invites, or posting invites) returns its own LiveData. That LiveData starts with an empty
 * TaggedValue, and its callback later sets it to code 1 with data or code 2 with an error message.
 * The contact helpers turn typed addresses into ContactEntry objects and pass lookups and
 * validation on to the contacts repository, so the contact rules live there.
 */
package com.evlarix.veri.guestlist.invite;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.EventGuestsAndInvites;
import com.evlarix.veri.api.model.InviteRequest;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.contacts.PhoneUtils;
import com.evlarix.veri.model.ContactEntry;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.InviteItem;
import com.evlarix.veri.repository.TaggedValue;

import java.util.ArrayList;
import java.util.List;

public class GuestInviteRepository {
    private ContactsRepository contacts;
    private AppComponents container;

    private long eventId;

    public GuestInviteRepository(final AppComponents container, final ContactsRepository contacts, final long eventId) {
        this.contacts = contacts;
        this.container = container;
        this.eventId = eventId;
    }

    /**
     * Each call starts a new fetch and returns a new LiveData, so observers of an earlier call
     * never see this result. The empty TaggedValue is set synchronously before the request, so
     * observers see a pending state at once.
     */
    public LiveData<TaggedValue<EventGuestsAndInvites>> loadEvent() {
        final MutableLiveData<TaggedValue<EventGuestsAndInvites>> res = new MutableLiveData<>();
        res.setValue(new TaggedValue<EventGuestsAndInvites>());
        container.getDataRepo()
                .fetchEventGuestsAndInvites(eventId, new Callback<EventGuestsAndInvites>() {
                    @Override
                    public void onSuccess(EventGuestsAndInvites eventGuestInvites, Object... args) {
                        res.setValue(new TaggedValue<EventGuestsAndInvites>(1, eventGuestInvites, null));
                    }

                    @Override
                    public void onError(String error) {
                        res.setValue(new TaggedValue<EventGuestsAndInvites>(2, null, error));
                    }
                });
        return res;
    }


    /**
     * Converts each contact into an InviteItem and posts them all in one request tagged with
     * source "android". A failure replaces the server's error text with a fixed user-facing
     * message, whereas loadEvent forwards the server's text unchanged.
     */
    public LiveData<TaggedValue<Void>> sendInvites(final List<ContactEntry> contacts) {
        final MutableLiveData<TaggedValue<Void>> res = new MutableLiveData<>();
        res.setValue(new TaggedValue<Void>());

        List<InviteItem> invites = new ArrayList<>();
        for (ContactEntry contact : contacts) {
            InviteItem invite = new InviteItem();
            invite.name = contact.name;
            // Contacts without a phone number are invited by e-mail (type 1)
            invite.address = contact.phone.isEmpty() ? contact.email : contact.phone;
            invite.type = contact.phone.isEmpty() ? 1 : 0;
            invite.valid = contact.valid;
            invites.add(invite);
        }

        InviteRequest inviteRequest = new InviteRequest();
        inviteRequest.invites = invites;
        inviteRequest.eventId = eventId;
        inviteRequest.source = "android";

        container.getDataRepo()
                .postInvites(inviteRequest, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Object... args) {
                        res.setValue(new TaggedValue<>(1, null, null));
                    }

                    @Override
                    public void onError(String error) {
                        res.setValue(new TaggedValue<Void>(2, null, "Error sending invites, please try again later"));
                    }
                });

        return res;
    }

    /**
     * Treats the typed address as a phone number and normalizes it with the contacts repository's
     * default region. The entry is marked valid only if that repository allows the number's
     * country. The raw input is kept as the display name, and email stays unset.
     */
    public ContactEntry buildContact(String address) {
        ContactEntry contact = new ContactEntry();
        contact.name = address;
        contact.phone = PhoneUtils.normalizePhone(address, contacts.getDefaultRegion());
        contact.valid = contacts.isCountryAllowed(contact.phone);
        return contact;
    }

    public Event getEvent(long eventId) {
        return container.getEventStore().getEvent(eventId);
    }

    public LiveData<TaggedValue<List<ContactEntry>>> getPhoneContacts() {
        return contacts.getPhoneContactsLiveData();
    }

    /**
     * Email entries are always marked valid here; checking the address is left to isValidEmail.
     */
    public ContactEntry createEmailEntry(String email) {
        ContactEntry contact = new ContactEntry();
        contact.email = email;
        contact.name = email;
        contact.valid = true;
        return contact;
    }

    public LiveData<TaggedValue<List<ContactEntry>>> getEmailContacts() {
        return contacts.getEmailContactsLiveData();
    }


    /**
     * Empty input is rejected before delegating, so the contacts repository never receives an
     * empty string from these two checks.
     */
    public boolean isValidPhone(String phone) {
        return !phone.isEmpty() && contacts.isValidPhone(phone);
    }

    public boolean isValidEmail(String email) {
        return !email.isEmpty() && contacts.isValidEmail(email);
    }
}
