/*
 * Drives a screen for picking contacts to invite to one event. setMedium picks the source (phone,
 * email or guests of other events) and loads it through InviteRepository; search and toggleContact
 * read the medium, so it must be set before either is called. Loaded tags become allContacts on
 * the executor, filtering copies the matching ones into visibleContacts, and publishContacts turns
 * those into GuestRecord rows flagged with their selection state. sendInvites splits the selection
 * into valid and invalid contacts, raises an alert for the invalid ones, sends the rest and clears
 * the selection on success.
 */
package com.evlarix.veri.contacts2;

import androidx.lifecycle.L;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.z;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.api.response.GuestsAndInvites;
import com.evlarix.veri.contacts.ContactValidator;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.guestlist.data.InviteRepository;
import com.evlarix.veri.model.EventDetails;
import com.evlarix.veri.model.Invitee;
import com.evlarix.veri.model.Participant;
import com.evlarix.veri.model.Tag;
import com.evlarix.veri.viewmodel.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

public class ContactsViewModel extends L{
    final String TAG = "ContactsViewModel";
    /**
     * Built in the constructor from the locator, the contacts repository and the event id, so
     * every load and send is tied to that one event.
     */
    InviteRepository repository;
    private InviteMedium medium;
    private long eventId;
    /**
     * Runs list building and analytics off the calling thread; the work it runs calls resetFilter,
     * which is why the list-touching methods are synchronized.
     */
    Executor executor;


    /**
     * Every candidate for the current medium. Each successful load replaces the whole list, and
     * contacts typed in by hand are appended to it.
     */
    private List<Tag> allContacts = new ArrayList<>();
    /**
     * The rows now on screen; toggleContact looks up its position argument in this list, so it
     * must match what was last published.
     */
    private List<Tag> visibleContacts = new ArrayList<>();
    /**
     * Insertion-ordered and free of duplicates, so sendInvites sends contacts in the order they
     * were picked.
     */
    private LinkedHashSet<Tag> selected = new LinkedHashSet<>();
    /**
     * A synthetic row whose name holds the typed search text, used to add a new phone number or
     * email. It is enabled so that its row is not shown as not available.
     */
    private Tag inputContact;

    private androidx.lifecycle.x<ContactListState> contactList = new androidx.lifecycle.x<>();
    private z<Boolean> loading = new z<>();
    private z<InviteButtonState> inviteButton = new z<>();
    private z<String> searchQuery = new z<>();
    private z<Event<Integer>> navigationEvent = new z<>();
    private z<Event<String>> message = new z<>();
    private z<Event<Message>> alert = new z<>();

    public ContactsViewModel(ServiceLocator serviceLocator, ContactsRepository contactsRepository, long eventId, Executor executor) {
        repository = new InviteRepository(serviceLocator, contactsRepository, eventId);
        this.eventId = eventId;
        this.executor = executor;
        // The initial label is "Invite (0) Guests" and the button is disabled, since nothing is
        // selected yet.
        inputContact = new Tag();
        inputContact.enabled = true;
        updateInviteButton(false);
    }

    private Tag contactFromDevice(Participant p) {
        Tag tag = new Tag();
        tag.name = p.name;
        // The participant id is carried in rank, which publishContacts copies to guestId.
        tag.rank = p.id;
        tag.value = p.contactInfo;
        tag.enabled = true;
        return tag;
    }

    private Tag contactFromGuest(Invitee g) {
        Tag tag = new Tag();
        tag.name = g.name;

        // Type 0 puts the contact info in value, any other type puts it in description; later code
        // tries value first and falls back to description.
        if(g.type == 0) {
            tag.value = g.contactInfo;
        }
        else {
            tag.description = g.contactInfo;
        }
        tag.enabled = true;

        return tag;
    }

    /**
     * Builds one alert only when some tags are invalid. With 2 valid tags and 1 invalid, the text
     * starts "Invited 2 contacts!" and then adds a "However" sentence naming that contact; with no
     * valid tags only the invalid sentence is kept.
     */
    private void postInviteResult(List<Tag> validTags, List<Tag> invalidTags) {
        if(!invalidTags.isEmpty()) {
            String message = "Invited " + validTags.size() + " contacts!";

            if(validTags.size() == 1)
                message = "Invited 1 contact!";

            String contacts;
            if(invalidTags.size() == 1) {
                Tag tag = invalidTags.get(0);
                // Shown as name, a space, then value, or description when value is empty.
                contacts = tag.name + " " + (tag.value.isEmpty() ? tag.description : tag.value);

                if(!validTags.isEmpty())
                    message += " However, we've detected that the contact info for " + contacts + " is invalid. Please go to Contacts to edit the contact info and try again.";
                else
                    message = "We've detected the contact info for " + contacts + " is invalid. Please go to Contacts to edit the contact info and try again.";
            }
            else {
                StringBuilder sb = new StringBuilder();

                for(Tag tag: invalidTags)
                    sb.append(tag.name).append(": ").append(tag.value.isEmpty() ? tag.description : tag.value).append(", ");

                // Each invalid contact was appended as "name: info, ", so the last two characters
                // are cut to drop the trailing separator.
                contacts = sb.toString();
                contacts = contacts.substring(0, contacts.length() - 2);

                if(!validTags.isEmpty())
                    message += " However, we've detected that the contact info for " + contacts + " are invalid. Please go to Contacts to edit the contact info and try again.";
                else
                    message = "We've detected the contact info for " + contacts + " are invalid. Please go to Contacts to edit the contact info and try again.";
            }

            // The alert has an empty title; only the body carries the text.
            alert.b(new Event(new Message("", message)));
        }
    }

    /**
     * The button is enabled only while something is selected, and disableIfEnabled forces it off.
     * With 3 selected the label reads "Invite (3) Guests" whether or not the button is enabled.
     */
    private void updateInviteButton(boolean disableIfEnabled) {
        String label = "Invite (" + selected.size() + ") Guests";

        InviteButtonState state = new InviteButtonState(label, !selected.isEmpty());

        if(state.enabled && disableIfEnabled) state.enabled = false;

        inviteButton.b(state);
    }

    /**
     * Matching ignores case and looks for the filter inside the name, value or description; for
     * example, the filter "AN" matches a contact named "Dana".
     */
    private synchronized void filterContacts(String filter) {
        visibleContacts.clear();

        if(filter.equals("")) {
            visibleContacts.addAll(allContacts);
        }
        else {
            for(Tag tag : allContacts) {
                if(tag.name.toLowerCase().contains(filter.toLowerCase()) || tag.value.toLowerCase().contains(filter.toLowerCase()) || tag.description.toLowerCase().contains(filter.toLowerCase()))
                    visibleContacts.add(tag);
            }

            // The typed-entry row comes last and only for a non-empty filter; guests of other
            // events cannot be added by hand.
            if(!medium.equals(InviteMedium.EVENTS))
                visibleContacts.add(inputContact);
        }

        // Set even when the filter is empty, so the entry row always holds the latest text.
        inputContact.name = filter;
        publishContacts();
    }

    private void publishContacts() {
        List<GuestRecord> contacts = new ArrayList<>();

        // Each row uses value as its contact text, falling back to description when value is
        // empty.
        for(Tag tag : visibleContacts) {
            GuestRecord record = new GuestRecord();
            record.displayName = tag.name;

            String email;
            if(!tag.value.isEmpty())
                email = tag.value;
            else
                email = tag.description;

            record.guestId = tag.rank;

            // A leading "00" is dropped for display, so "00441234" shows as "441234".
            if(email.startsWith("00"))
                email = email.substring(2);

            if(!tag.enabled)
                email += " - Not Available";

            // isHost mirrors whether the tag is enabled, and disabled tags also get " - Not
            // Available" in their text.
            record.isHost = tag.enabled;
            record.email = email;

            record.isConfirmed = selected.contains(tag);
            contacts.add(record);
        }

        ContactListState state = new ContactListState();
        state.contacts = contacts;
        // The empty state applies only to the other-events source when nothing was loaded; an
        // empty phone or email list shows no empty state.
        state.showEmptyState = allContacts.isEmpty() && medium.equals(InviteMedium.EVENTS);

        contactList.a(state);
    }

    /**
     * Shows the full list again and clears the entry row's text, used after each load.
     */
    private synchronized void resetFilter() {
        visibleContacts.clear();
        visibleContacts.addAll(allContacts);
        inputContact.name = "";
        publishContacts();
    }

    private void loadEventContacts() {
        loading.b(true);

        LiveData<Resource<GuestsAndInvites>> source = repository.loadEvents();
        contactList.a(source, (Resource<GuestsAndInvites> o) -> {
            if (o != null) {
                // status 1 = success, 2 = error, 3 = loading
                switch (o.c()) {
                    case 1:
                        contactList.a(source);

                        // Sorting and converting run on the executor. Event guests come first,
                        // then invites, each group ordered by name ignoring case.
                        executor.execute(() -> {
                            List<Tag> contacts = new ArrayList<>();

                            List<Participant> participants = o.b().eventGuests;

                            Collections.sort(participants, (Participant l, Participant r) -> l.name.compareToIgnoreCase(r.name));

                            for(Participant p : participants)
                                contacts.add(contactFromDevice(p));

                            List<Invitee> others = o.b().invites;

                            Collections.sort(others, (Invitee l, Invitee r) -> l.name.compareToIgnoreCase(r.name));

                            for(Invitee guest : others)
                                contacts.add(contactFromGuest(guest));

                            allContacts = contacts;

                            resetFilter();

                            // Loading is only reported as finished after the new list has been
                            // published.
                            loading.a(false);
                        });

                        break;
                    case 2:
                        contactList.a(source);
                        loading.b(false);
                        break;
                }
            }
        });
    }

    private void loadEmailContacts() {
        loading.b(true);

        // Both phone and email loads take the list of tags as it is, with no sorting, and replace
        // allContacts with it.
        LiveData<Resource<List<Tag>>> source = repository.loadPhoneContacts();
        contactList.a(source, (Resource<List<Tag>> o) -> {
            if (o != null) {
                switch (o.c()) {
                    case 1:
                        contactList.a(source);

                        executor.execute(() -> {
                            allContacts = o.b();
                            resetFilter();
                            loading.a(false);
                        });

                        break;
                    case 2:
                        // On error the list is left as it was and the failure is only logged.
                        loading.a(false);
                        AppLogger.logError(TAG, "error getting email contacts");
                        break;
                }
            }
        });
    }

    private void loadPhoneContacts() {
        loading.b(true);

        LiveData<Resource<List<Tag>>> source = repository.loadEmailContacts();
        contactList.a(source, (Resource<List<Tag>> o) -> {
            if (o != null) {
                switch (o.c()) {
                    case 1:
                        contactList.a(source);

                        executor.execute(() -> {
                            allContacts = o.b();
                            resetFilter();
                            loading.a(false);
                        });
                        break;
                    case 2:
                        loading.a(false);
                        AppLogger.logError(TAG, "error getting contacts");
                        break;
                }
            }
        });
    }

    /**
     * A tap on the entry row tries to create a contact from the typed text; a tap on any other row
     * flips its selection, but only if the row is enabled.
     */
    public synchronized void toggleContact(int position) {
        Tag tag = visibleContacts.get(position);

        Tag toAdd = null;

        if(tag == inputContact) {
            String name = inputContact.name;

            if(medium.equals(InviteMedium.PHONE)) {
                // Any text longer than 6 characters is accepted as a phone number, so "5551234"
                // passes and "555123" raises an alert.
                if(name.length() > 6)
                    toAdd = repository.createContact(name);
                else {
                    alert.b(new Event<>(new Message("Wait!", "You can only add a valid phone number!")));
                }
            }
            else if(medium.equals(InviteMedium.EMAIL)) {
                // Email text is trimmed before checking, so surrounding spaces do not make a valid
                // address fail.
                name = name.trim();

                if(ContactValidator.isEmailValid(name))
                    toAdd = repository.createLocalContact(name);
                else {
                    alert.b(new Event<>(new Message("Wait!", "You can only add a valid email!")));
                }
            }

            // The new contact takes the entry row's place and is selected straight away; the
            // publish at the end of the method shows it as selected. Navigation event code 2 is
            // then raised.
            if(toAdd != null) {
                visibleContacts.remove(inputContact);
                visibleContacts.add(toAdd);
                publishContacts();
                selected.add(toAdd);
                allContacts.add(toAdd);
                inputContact.name = "";
                navigationEvent.b(new Event<>(2));
            }
        }
        else {
            // Disabled rows can never be selected; the attempt is only logged.
            if(tag.enabled) {
                if(selected.contains(tag))
                    selected.remove(tag);
                else
                    selected.add(tag);
            }
            else AppLogger.logInfo(TAG, "user tried to invite phone with invalid country");
        }

        publishContacts();
        updateInviteButton(false);
    }

    public void setMedium(InviteMedium medium) {
        this.medium = medium;

        // Each case starts a fresh load, so calling this again reloads the list for the new
        // medium.
        switch (this.medium) {
            case PHONE:
                loadPhoneContacts();
                break;

            case EMAIL:
                loadEmailContacts();
                break;

            case EVENTS:
                loadEventContacts();
        }
    }

    public void sendInvites(String source) {
        if(!selected.isEmpty()) {
            // Copied so that later changes to the selection do not affect this send.
            List<Tag> contacts = new ArrayList<>(selected);

            List<Tag> invalidContacts = new ArrayList<>();
            List<Tag> validContacts = new ArrayList<>();

            for(Tag c : contacts) {
                // A contact counts as invalid only when its value fails the email check and its
                // description also fails the phone check.
                if(!repository.isValidEmail(c.value) && !repository.isValidPhone(c.description))
                    invalidContacts.add(c);
                else
                    validContacts.add(c);
            }

            // Invalid contacts are reported even when others go out, and they are left out of the
            // send.
            if(!invalidContacts.isEmpty())
                postInviteResult(validContacts, invalidContacts);

            if(!validContacts.isEmpty()) {
                executor.execute(() -> {
                    EventDetails event = repository.findEvent(eventId);

                    String medium = this.medium.getLabel();

                    TrackedEvent.Builder builder = new TrackedEvent.Builder();
                    builder.setEventName("Send Event Invite");
                    builder.setAction("send invite");
                    builder.setActionSource(source);
                    builder.putProperty("invite medium", medium);
                    TrackedEvent trackedEvent = builder.build();

                    // One tracked event is recorded per valid contact, so inviting 3 contacts
                    // records it 3 times.
                    for(int i=0; i < validContacts.size(); i++)
                        Analytics2.trackEvent(trackedEvent, event);
                });

                // The button is disabled while sending, to block a second send of the same
                // selection.
                updateInviteButton(true);

                int count = validContacts.size();
                LiveData<Resource<String>> send = repository.sendInvites(validContacts);

                contactList.a(send, data -> {
                    if(data != null) {
                        switch (data.c()) {
                            case 1:
                                contactList.a(send);
                                loading.b(false);
                                // Builds "1 invite sent" for a single contact and, for example, "3
                                // invites sent" for three.
                                String label = " invite";
                                if(count > 1)
                                    label += "s";
                                message.b(new Event<>(count + label + " sent"));
                                resetSelection();
                                break;
                            case 3:
                                loading.b(true);
                                break;
                            case 2:
                                contactList.a(send);
                                loading.b(false);
                                // On error the selection is kept and the button is enabled again
                                // so the send can be retried.
                                updateInviteButton(false);
                                message.b(new Event<>(data.a()));
                                break;
                        }
                    }
                });
            }
        }
    }

    public void search(String filter) {
        filterContacts(filter);
    }

    public void clearSearch() {
        // Only the query value is changed; the visible list is not filtered again here.
        searchQuery.b("");
    }

    public z<InviteButtonState> getInviteButton() {
        return inviteButton;
    }

    public z<Event<Message>> getAlert() {
        return alert;
    }

    public LiveData<Event<Integer>> getNavigationEvent() {
        return navigationEvent;
    }

    public LiveData<ContactListState> getContactList() {
        return contactList;
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public z<Event<String>> getMessage() {
        return message;
    }

    /**
     * Clears the selection and the search text, raises navigation event code 3 and hands over an
     * empty ContactListState.
     */
    public void resetSelection() {
        selected.clear();
        updateInviteButton(false);
        searchQuery.b("");
        navigationEvent.b(new Event<>(3));
        contactList.a(new ContactListState());
    }

    public enum InviteMedium {
        /**
         * Each label is sent as the "invite medium" analytics property when invites are sent.
         */
        PHONE("sms"),
        EMAIL("email"),
        EVENTS("other events");

        private String label;
        InviteMedium(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Inner class, so each instance belongs to a view model; updateInviteButton makes a new one on
     * every update.
     */
    public class InviteButtonState {
        public String label;
        public boolean enabled;

        public InviteButtonState(String label, boolean enabled) {
            this.label = label;
            this.enabled = enabled;
        }
    }

    /**
     * By default the list is empty and the empty state is off; resetSelection uses that default
     * state.
     */
    public class ContactListState {
        public List<GuestRecord> contacts = new ArrayList<>();
        public boolean showEmptyState;
    }

    public class Message {
        public String title, body;
        public Message(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
