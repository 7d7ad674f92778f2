/*
 * Serves the invite screen for one event. It loads the event's guests and invites and sends
 * invites through the ServiceLocator's database repo, and each of these calls returns a new z that
 * a callback fills in. Contact lookups and checks are handed to a ContactsRepository. sendInvites
 * turns the chosen Tags into Recipients before sending, and the create methods build Tags from
 * typed text.
 */
package com.evlarix.veri.guestlist.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.z;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.api.request.InviteRequest;
import com.evlarix.veri.api.response.GuestsAndInvites;
import com.evlarix.veri.contacts.ContactValidator;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Recipient;
import com.evlarix.veri.model.Tag;
import com.evlarix.veri.result.Resource;

import java.util.ArrayList;
import java.util.List;

public class InviteRepository {
    private ContactsRepository contactStore;
    private ServiceLocator api;
    private long eventId;

    public InviteRepository(
            ServiceLocator api,
            ContactsRepository contactStore,
            long eventId) {
        this.contactStore = contactStore;
        this.api = api;
        this.eventId = eventId;
    }

    public LiveData<Resource<GuestsAndInvites>> loadEvents() {
        final z result = new z<>();
        result.b( new Resource() );
        api.getDbRepo().loadGuestsAndInvites(
                eventId,
                new ContactsLoadCallback(this, result));
        return result;
    }

    public LiveData<Resource<Void>> sendInvites(List<Tag> tags) {
        final z result = new z<>();
        result.b( new Resource() );
        // convert tags into recipients of the invite request
        List<Recipient> req_items = new ArrayList<>();
        for (Tag tag : tags) {
            Recipient elm = new Recipient();
            elm.name = tag.name;
            // A Tag with an empty value falls back to its description and is marked type 1;
            // otherwise its value is sent with type 0. For example, value "" with description "d"
            // gives contactInfo "d" and type 1.
            elm.contactInfo = tag.value.isEmpty()?tag.description:tag.value;
            elm.type = tag.value.isEmpty()?1:0;
            elm.active = tag.enabled;
            req_items.add(elm);
        }
        InviteRequest req = new InviteRequest();
        req.invites = req_items;
        req.eventId = eventId;
        req.source = "android";

        api.getDbRepo().sendInvites(
                req,
                new InviteSendCallback(this, result));
        return result;
    }

    public Event findEvent(long id) {
        return api.getEventStore().findEvent(id);
    }

    public boolean isValidPhone(String phone) {
        // Empty input returns false without asking the contact store, and a null argument throws
        // NullPointerException.
        return !phone.isEmpty() && contactStore.hasContact(phone);
    }

    public LiveData<Resource<List<Tag>>> loadPhoneContacts() {
        return contactStore.getEmailContacts();
    }

    public boolean isValidEmail(String email) {
        return !email.isEmpty() && contactStore.isEmailValid(email);
    }

    public LiveData<Resource<List<Tag>>> loadEmailContacts() {
        return contactStore.getPhoneContacts();
    }

    /**
     * Builds an enabled Tag that uses the typed text as both name and description; value keeps
     * Tag's default.
     */
    public Tag createLocalContact(String value) {
        Tag tag = new Tag();
        tag.description = value;
        tag.name = value;
        tag.enabled = true;
        return tag;
    }

    public Tag createContact(String query) {
        Tag contact = new Tag();
        contact.name = query;
        // The value is the name normalized against the store's selected name. The Tag is enabled
        // only if the store accepts that normalized value as a name.
        contact.value = ContactValidator.normalize(contact.name, contactStore.getSelectedName());
        contact.enabled = contactStore.isNameValid(contact.value);
        return contact;
    }
}
