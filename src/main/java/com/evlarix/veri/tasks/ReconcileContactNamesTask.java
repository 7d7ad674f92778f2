/*
 * Fills in missing names on event invites from ContactsRepository, running the work only when more
 * than seven days have passed since the last stamp. reconcile checks the stored update time, then
 * loads events through EventsRepository with an EventListCallback. reconcileEvents stamps a new
 * update time and requests invites for each managed, not-yet-ended event with a ReconcileCallback.
 * reconcileEvent then matches unnamed invites against contact maps and sends the found names in
 * one InvitesRequest per event. AccountApi holds the shared timestamp, and ApiService makes both
 * API calls.
 */
package com.evlarix.veri.tasks;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.request.ContactRequest;
import com.evlarix.veri.api.request.InvitesRequest;
import com.evlarix.veri.api.response.InvitesAndGuests;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Invitee;
import com.evlarix.veri.model.Tag;
import com.evlarix.veri.result.events.EventsRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class ReconcileContactNamesTask {

    final String tag = "ReconcileContactNamesTask";

    ApiService eventRepository;
    AccountApi prefs;
    ContactsRepository contactsProvider;
    Executor executor;

    public ReconcileContactNamesTask(AccountApi prefs, ApiService eventRepository,
                                     ContactsRepository contactsProvider, Executor executor) {
        this.prefs = prefs;
        this.eventRepository = eventRepository;
        this.contactsProvider = contactsProvider;
        this.executor = executor;
    }

    /**
     * Builds two lookup maps that both map to Tag.name. The first comes from getAllContacts, keyed
     * by Tag.value and used for type 0 invites. The second comes from getContacts, keyed by
     * lower-cased Tag.description and used for type 1 invites. A later duplicate key overwrites an
     * earlier one. Only invites with a null or empty name are looked up, so invites that already
     * have names are never sent.
     */
    final void reconcileEvent(final InvitesAndGuests invitesAndGuests, final Event event) {
        AppLogger.logInfo(tag, "checking contact names...");
        final List<Tag> allContacts = contactsProvider.getAllContacts();
        final Map<String, String> allContactsMap = new HashMap<>();
        for (Tag contact : allContacts) {
            allContactsMap.put(contact.value, contact.name);
        }
        final List<Tag> contacts = contactsProvider.getContacts();
        final Map<String, String> contactsMap = new HashMap<>();
        for (Tag contact : contacts) {
            // E-mail keys are lower-cased. The lookup below lower-cases the invite address too, so
            // letter case does not affect matching.
            contactsMap.put(contact.description.toLowerCase(), contact.name);
        }
        AppLogger.logInfo(tag, "checking invite names for event: " + event.eventId + " / " + event.hash);
        final InvitesRequest request = new InvitesRequest();
        request.eventId = event.eventId;
        request.invites = new ArrayList<>();
        for (Invitee u : invitesAndGuests.invites) {
            if (u.name == null || u.name.isEmpty()) {
                AppLogger.logInfo(tag, "contact info without name: " + u.contactInfo);
                // type 0 is a phone number, type 1 an e-mail address
                if (u.type == 0) {
                    ContactRequest contact;
                    AppLogger.logInfo(tag, "checking phone...");
                    // The phone lookup is an exact string match, so the invite's contactInfo must
                    // equal the stored value character for character, including spacing and
                    // prefixes.
                    if (allContactsMap.containsKey(u.contactInfo)) {
                        final String name = allContactsMap.get(u.contactInfo);
                        AppLogger.logInfo(tag, "found matching name for phone: " + name);
                        contact = new ContactRequest();
                        contact.contactInfo = u.contactInfo;
                        contact.name = name;
                        request.invites.add(contact);
                    }
                } else if (u.type == 1) {
                    ContactRequest contact;
                    AppLogger.logInfo(tag, "checking email...");
                    if (contactsMap.containsKey(u.contactInfo.toLowerCase())) {
                        final String name = contactsMap.get(u.contactInfo.toLowerCase());
                        AppLogger.logInfo(tag, "found matching name for email: " + name);
                        contact = new ContactRequest();
                        contact.contactInfo = u.contactInfo;
                        contact.name = name;
                        request.invites.add(contact);
                    }
                }
            }
        }
        // No API call is made when nothing matched; e.g. when every invite already has a name.
        if (!request.invites.isEmpty()) {
            eventRepository.updateInviteNames(request);
        }
    }

    /**
     * The update time is stamped before any invite request is made, so the seven-day wait restarts
     * even if those requests fail. Each qualifying event gets its own getInvites call and its own
     * callback.
     */
    final void reconcileEvents(List<Event> result) {
        prefs.setContactsUpdateTime(System.currentTimeMillis());
        for (Event event : result) {
            if (event.isManager() && Utils.isEventNotEnded(event)) {
                eventRepository.getInvites(event.eventId, false, new ReconcileCallback(this, event));
            }
        }
    }

    /**
     * The check is due when more than 604,800,000 ms (seven days, which fits in int arithmetic)
     * have passed since the stored time. For example, a stamp eight days old is due, while one
     * exactly seven days old is not.
     */
    private boolean isReconcileDue() {
        final long lastUpdate = prefs.getContactsUpdateTime();
        final long currentTime = System.currentTimeMillis();
        final long offset = 1000 * 60 * 60 * 24 * 7;
        boolean due = (currentTime - lastUpdate) > offset;
        if (due) {
            AppLogger.logInfo(tag, "reconciling names! last update time: " + lastUpdate);
        }
        return due;
    }

    /**
     * Public entry point. It does nothing when the check is not due; otherwise it loads events and
     * continues in reconcileEvents through EventListCallback.
     */
    public void reconcile() {
        if (isReconcileDue()) {
            EventsRepository.getInstance().loadEvents(new EventListCallback(this));
        }
    }
}
