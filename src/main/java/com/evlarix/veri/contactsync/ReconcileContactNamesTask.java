/*
 * Once a week at most, fills in names for unnamed invites on events this user manages that have
 * not ended yet, taking the names from the device's phone and email contacts. start() checks the
 * stored last-run time. If a run is due, it loads the event list and passes it to
 * reconcileEvents(). reconcileEvents() stamps the new run time and requests each qualifying
 * event's invites. Each successful response goes to matchContactNames(), which builds lookup maps
 * from the contacts and sends any matched names back in a single update per event.
 */
package com.evlarix.veri.contactsync;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.InvitesAndGuestsResponse;
import com.evlarix.veri.api.model.EventInvites;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.ContactEntry;
import com.evlarix.veri.model.ContactInfo;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Task to check contacts for changes, at most once a week.
 * It queries the invites for all hosted events that have not ended yet, and checks
 * if for any of those invites without name, we have a matching
 * name in the contacts of this device. If we find a matching name,
 * we add the name to the invite and send it back to the server.
 */
public class ReconcileContactNamesTask {

    /**
     * Log tag shared by every message this task writes.
     */
    final String tag = "ReconcileContactNamesTask";
    AppSettings settings;
    ApiService api;
    ContactsRepository contacts;
    Executor executor;

    public ReconcileContactNamesTask(
            AppSettings settings,
            ApiService api,
            ContactsRepository contacts,
            Executor executor) {
        this.settings = settings;
        this.api = api;
        this.contacts = contacts;
        this.executor = executor;
    }

    /**
     * Rebuilds both contact maps from the repository on every call, so each event's response is
     * matched against a fresh read of the contacts. Only matches for invites that have no name are
     * collected into one EventInvites for this event.
     */
    private void matchContactNames(InvitesAndGuestsResponse response, final Event event) {
        VeriLog.logInfo(tag, "checking contact names...");
        List<ContactEntry> phonesRes = contacts.getPhoneContacts();
        Map<String, String> phonesMap = new HashMap<>();
        for (ContactEntry entry : phonesRes) {
            // Phone numbers are keys exactly as the repository returns them, with no
            // normalisation. If two contacts share a number, the entry read last wins.
            phonesMap.put(entry.phone, entry.name);
        }
        List<ContactEntry> emailsRes = contacts.getEmailContacts();
        Map<String, String> emailsMap = new HashMap<>();
        for (ContactEntry entry : emailsRes) {
            emailsMap.put(entry.email.toLowerCase(), entry.name);
        }
        VeriLog.logInfo(tag, "checking invite names for event: " + event.id + " / " + event.name);
        EventInvites namedInvites = new EventInvites();
        namedInvites.eventId = event.id;
        namedInvites.invites = new ArrayList<>();
        for (ContactInfo invite : response.invites) {
            // Invites that already carry a non-empty name are never overwritten.
            if (invite.name == null || invite.name.isEmpty()) {
                VeriLog.logInfo(tag, "contact info without name: " + invite.contactInfo);
                String name = "";
                boolean matchFound = false;
                if (invite.type == 0) { // phone
                    VeriLog.logInfo(tag, "checking phone...");
                    if (phonesMap.containsKey(invite.contactInfo)) {
                        matchFound = true;
                        name = phonesMap.get(invite.contactInfo);
                        VeriLog.logInfo(tag, "found matching name for phone: " + name);
                    }
                } else if (invite.type == 1) { // email
                    VeriLog.logInfo(tag, "checking email...");
                    if (emailsMap.containsKey(invite.contactInfo.toLowerCase())) {
                        matchFound = true;
                        name = emailsMap.get(invite.contactInfo.toLowerCase());
                        VeriLog.logInfo(tag, "found matching name for email: " + name);
                    }
                }
                // Only matched invites are sent, built as the API's ContactInfo type, which is
                // distinct from the model ContactInfo being read.
                if (matchFound) {
                    com.evlarix.veri.api.model.ContactInfo ci = new com.evlarix.veri.api.model.ContactInfo();
                    ci.contactInfo = invite.contactInfo;
                    ci.name = name;
                    namedInvites.invites.add(ci);
                }
            }
        }

        // No request is made when nothing matched.
        if (!namedInvites.invites.isEmpty()) {
            api.updateInviteNames(namedInvites);
        }
    }

    private void reconcileEvents(List<Event> events) {
        // The run time is saved before any invite request returns. An event whose request fails is
        // therefore not retried until the next weekly run.
        settings.setContactsUpdateTime(System.currentTimeMillis());
        for (final Event event : events) {
            // Only events this user manages and that have not yet ended are checked.
            if (event.isManager() && AppUtils.isNotYetEnded(event)) {
                api.getInvites(event.id, false, new Callback<InvitesAndGuestsResponse>() {
                    @Override
                    public void onSuccess(InvitesAndGuestsResponse response, Object... annotations) {
                        matchContactNames(response, event);
                    }
                    // Failures are ignored; matchContactNames runs only on success.
                    @Override
                    public void onError(String errorMessage) {
                    }
                });
            }
        }
    }

    private boolean isReconcileDue() {
        long lastUpdateTime = settings.getContactsUpdateTime();
        long diff = System.currentTimeMillis() - lastUpdateTime;
        // 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 ms. Exactly one week since the
        // last run is not yet due; one millisecond more is.
        boolean due = diff > 604800000L; // one week in milliseconds
        if (due) {
            VeriLog.logInfo(tag, "reconciling names! last update time: " + lastUpdateTime);
        }
        return due;
    }

    /**
     * Entry point. It does nothing unless a run is due, and the work continues asynchronously
     * through the events repository callback.
     */
    public void start() {
        if (isReconcileDue()) {
            EventsRepository.getInstance().queryEvents(new EventListCallback() {
                @Override
                public void onEventsLoaded(List<Event> eventList) {
                    reconcileEvents(eventList);
                }
            });
        }
    }
}
