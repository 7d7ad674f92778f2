/*
 * Drives a guest list screen for one event. It watches the shared events list to pick out the
 * current event, loads guests and invites from the data repository, merges the invites with device
 * contacts, and publishes ordered rows. Promotion, banning, removal and leaving go through the
 * data repository and, on success, either reload the list or emit navigation. One-shot UI requests
 * such as navigation, clipboard text, the leave prompt and guest selection are wrapped in Event
 * objects, each in its own LiveData. Many actions read currentEvent, which is set only after the
 * events source delivers a matching event, so they depend on that having happened first.
 */
package com.evlarix.veri.guestlist.list;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.InvitesAndGuestsResponse;
import com.evlarix.veri.api.model.EventAcceptance;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.contacts.DeviceContactSource;
import com.evlarix.veri.contacts.PhoneUtils;
import com.evlarix.veri.contactsync.ReconcileContactNamesTask;
import com.evlarix.veri.countrypicker.CountryManager;
import com.evlarix.veri.guestlist.invite.GuestStatusActions;
import com.evlarix.veri.model.ContactEntry;
import com.evlarix.veri.model.ContactInfo;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Guest;
import com.evlarix.veri.repository.TaggedValue;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.evlarix.veri.viewmodel.BaseViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class GuestListViewModel
        extends BaseViewModel {

    public enum GuestListEvent {
        LEAVE_EVENT,
        GO_TO_PHONE_INVITES,
        GO_TO_EMAIL_INVITES,
        GO_TO_EVENTS_INVITES,
        REQUEST_CONTACTS_PERMISSIONS
    }

    /**
     * Snapshot of the rows to show. A new instance is published on each load instead of changing
     * the previous one.
     */
    public class GuestListState {
        public List<GuestListItem> guests;
    }

    String tag = "GuestListViewModel";

    /**
     * Assigned only in selectEvent. It stays null until the events source emits a list that
     * contains the event id.
     */
    private Event currentEvent;

    private MediatorLiveData<Event> eventData = new MediatorLiveData<>();

    private MutableLiveData<GuestListState> guestListState = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<GuestListEvent>> navigation = new MutableLiveData<>();

    /**
     * A MediatorLiveData so that status streams from updateStatus can be attached and later
     * detached. loadGuests also sets its value directly.
     */
    private MediatorLiveData<Boolean> guestListLoading = new MediatorLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> clipboardText = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> leaveEventPrompt = new MutableLiveData<>();


    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Guest>> registeredGuestSelection = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Guest>> unregisteredGuestSelection = new MutableLiveData<>();

    private GuestStatusActions guestActions;

    private PhotoUploadDatabase uploadManager;

    private ContactsRepository contacts;


    /**
     * The event id is not kept in a field; the source lambda and guestActions capture it. Contacts
     * are read from the device contact source, using the country of the device's default locale.
     */
    public GuestListViewModel(AppComponents container, long eventId, CountryManager countryManager, PhotoUploadDatabase uploadManager) {
        super(container);
        this.uploadManager = uploadManager;
        guestActions = new GuestStatusActions(container, eventId);
        contacts = new DeviceContactSource(container.getContactsProvider(), countryManager, Locale.getDefault().getCountry());

        // A MediatorLiveData forwards sources only while it has an active observer, so selectEvent
        // runs only once something observes getCurrentEvent.
        eventData.addSource(EventsRepository.getInstance().getEvents(), events -> selectEvent(eventId, events));

    }

    /**
     * Each event whose id matches is assigned in turn, so if several share the id the last one
     * wins. A null list, or a list without the id, leaves the previous event and its value
     * unchanged.
     */
    private void selectEvent(long eventId, List<Event> events) {
        if (events != null) {
            for (Event event : events) {
                if (event.id == eventId) {
                    currentEvent = event;
                    eventData.setValue(event);
                }
            }
        }
    }

    /**
     * Handles each status update from a promote or demote call: code 3 turns loading on, and codes
     * 1 and 2 turn it off. Removing the source on either final code stops this handler from
     * running again for that LiveData. Success then reloads the whole list, while failure sends
     * the returned message to the messages stream.
     */
    private void handleResult(LiveData<TaggedValue<Void>> status, TaggedValue<Void> result) {
        switch (result.getCode()) {
            case 3:
                guestListLoading.setValue(true);
                break;
            case 1:
                guestListLoading.removeSource(status);
                guestListLoading.setValue(false);
                loadGuests();
                break;
            case 2:
                guestListLoading.removeSource(status);
                guestListLoading.setValue(false);
                getMessages()
                        .setValue(new com.evlarix.veri.viewmodel.Event<>(result.getMessage()));
                break;
        }
    }

    /**
     * Builds display rows in the order given. Every row is editable when the current user manages
     * the event, except the user's own row, which is never editable. The own row is removable
     * unless the user owns the event (the event's userId); every other row keeps canRemove at its
     * default of false. An admin is labelled Owner if their id equals the event's userId, and
     * Admin otherwise.
     */
    private void publishGuests(List<Guest> guests) {
        GuestListState listState = new GuestListState();

        boolean editable = currentEvent.isManager();
        long currentUser = appContext.getUserRepo().getAccount().id;
        List<GuestListItem> items = new ArrayList<>();
        for (Guest guest : guests) {
            GuestListItem item = new GuestListItem();
            item.guest = guest;
            if (guest.isAdmin) {
                item.role = (guest.id == currentEvent.userId) ? "Owner" : "Admin";
            }
            item.canEdit = editable;
            if (guest.id == currentUser) {
                if (currentEvent.userId == currentUser) {
                    item.canRemove = false;
                } else {
                    item.canRemove = true;
                }
                item.canEdit = false;
            }
            long remoteId = guest.id;
            item.name = guest.name;
            // Unregistered guests without a name show their address instead
            if (remoteId <= 0 && (item.name == null || item.name.isEmpty())) {
                item.name = guest.formattedAddress;
            }
            item.guestId = guest.id;
            items.add(item);
        }
        listState.guests = items;
        guestListState.setValue(listState);
    }

    /**
     * A positive id marks a registered user. Invites built in loadGuests get id 0 for phone or -1
     * for email, so they go to the unregistered selection stream.
     */
    public void selectGuest(Guest guest) {
        if (guest.id > 0) {
            registeredGuestSelection.setValue(new com.evlarix.veri.viewmodel.Event<>(guest));
        } else {
            unregisteredGuestSelection.setValue(new com.evlarix.veri.viewmodel.Event<>(guest));
        }
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<GuestListEvent>> getNavigation() {
        return navigation;
    }

    /**
     * Toggles admin status: a non-admin is promoted and an admin is demoted. The returned status
     * is added as a source, so its updates reach handleResult, which shows loading and reloads the
     * list on success.
     */
    public void updateStatus(Guest guest) {
        LiveData<TaggedValue<Void>> status;
        if (!guest.isAdmin) {
            status = guestActions.promote(guest.id);
        } else {
            status = guestActions.demote(guest.id);
        }
        guestListLoading.addSource(status, response -> handleResult(status, response));
    }

    /**
     * Returns guestListLoading, so promote and demote calls and loadGuests all drive the same
     * indicator that callers observe.
     */
    @Override
    public MutableLiveData<Boolean> getLoading() {
        return guestListLoading;
    }

    /**
     * On success the list is reloaded and a Ban Guest analytics event records the banned guest's
     * id. On failure a fixed message is shown instead of the server's error text.
     */
    public void banGuest(final Guest guest) {
        appContext.getDataRepo()
                .banGuest(currentEvent.id, guest.id, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v, Object... args) {
                        loadGuests();
                        Analytics.track(
                                new com.evlarix.veri.analytics.AnalyticsEvent.Builder()
                                .setEventName("Ban Guest")
                                .addProperty("bannedGuestID", guest.id)
                                .build()
                        );
                    }

                    @Override
                    public void onError(String error) {
                        getMessages()
                                .setValue(new com.evlarix.veri.viewmodel.Event<>("Oops! Something went wrong. Please try again later."));
                    }
                });
    }

    /**
     * Removal uses the guest's contact address rather than the id, so invites, whose ids are 0 or
     * -1, are identified by their address.
     */
    public void removeGuest(final Guest guest) {
        appContext.getDataRepo()
                .removeGuest(currentEvent.id, guest.contact, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v, Object... args) {
                        loadGuests();
                    }

                    @Override
                    public void onError(String e) {
                        getMessages()
                                .setValue(new com.evlarix.veri.viewmodel.Event<>("Oops! Something went wrong. Please try again later."));
                    }
                });
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getClipboardText() {
        return clipboardText;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getLeaveEventPrompt() {
        return leaveEventPrompt;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Guest>> getRegisteredSelection() {
        return registeredGuestSelection;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Guest>> getUnregisteredSelection() {
        return unregisteredGuestSelection;
    }

    public void showPhoneInvites() {
        navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(GuestListEvent.GO_TO_PHONE_INVITES));
    }

    public void showEmailInvites() {
        navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(GuestListEvent.GO_TO_EMAIL_INVITES));
    }

    public void showEventInvites() {
        navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(GuestListEvent.GO_TO_EVENTS_INVITES));
    }

    /**
     * Builds a share link from the event hash; managers get a different query suffix from other
     * members. Example: hash abc for a manager gives share.example/to/abc?t=e, and for anyone else
     * share.example/to/abc?t=f.
     */
    public void shareEventLink() {
        if (currentEvent == null)
            return;
        String suffix = "?t=f";
        if (currentEvent.isManager()) {
            suffix = "?t=e";
        }
        String link = "share.example/to/" + currentEvent.hash + suffix;
        clipboardText.setValue(new com.evlarix.veri.viewmodel.Event<>(link));
    }

    public void shareEventCode() {
        if (currentEvent != null) {
            clipboardText.setValue(new com.evlarix.veri.viewmodel.Event<>(currentEvent.hash));
        }
    }

    public void requestLeaveEvent() {
        if (currentEvent != null) {
            leaveEventPrompt.setValue(new com.evlarix.veri.viewmodel.Event<>(currentEvent.name));
        }
    }

    /**
     * Reloads the list, then starts a background task on a new single-thread executor that
     * reconciles contact names using the device contacts. Nothing happens until an event has been
     * selected.
     */
    public void syncGuests() {
        if (currentEvent != null) {
            loadGuests();
            new ReconcileContactNamesTask(appContext.getUserRepo(), appContext.getDataRepo(), contacts, Executors.newSingleThreadExecutor()).start();
        }
    }

    /**
     * Share sessions for the event are deleted before the request is sent, so they are gone
     * whether or not the request succeeds. The request is an EventAcceptance with accepted set to
     * 2, and only a successful reply emits LEAVE_EVENT navigation.
     */
    public void leaveEvent() {
        uploadManager.deleteShareSessions(currentEvent.id);
        EventAcceptance model = new EventAcceptance();
        model.eventId = currentEvent.id;
        model.accepted = 2;
        appContext.getDataRepo()
                .acceptInvite(model, new Callback<Event>() {
                    @Override
                    public void onSuccess(Event event, Object... objects) {
                        navigation.setValue(new com.evlarix.veri.viewmodel.Event<>(GuestListEvent.LEAVE_EVENT));
                    }

                    @Override
                    public void onError(String error) {
                        getMessages()
                                .setValue(new com.evlarix.veri.viewmodel.Event<>("Oops! Something went wrong. Please try again later."));
                    }
                });
    }

    public LiveData<Event> getCurrentEvent() {
        return eventData;
    }

    public LiveData<GuestListState> getGuestListState() {
        return guestListState;
    }

    /**
     * Fetches guests and invites, then orders them. Registered guests come first, sorted by name,
     * followed by invites that match a device contact, sorted by that contact's name. Unmatched
     * email invites and then unmatched phone invites follow, each sorted by address, and finally
     * the current user is moved to the front. Loading is on during the request and turned off on
     * either outcome.
     */
    private void loadGuests() {
        guestListLoading.setValue(true);
        appContext.getDataRepo()
                .getInvites(currentEvent.id, false, new Callback<InvitesAndGuestsResponse>() {
                    @Override
                    public void onSuccess(InvitesAndGuestsResponse response, Object... extra) {
                        List<Guest> members = new ArrayList<>(response.guests);
                        List<ContactInfo> invites = response.invites;

                        // Registered guests are sorted on their own before any invites are
                        // appended, so invites never mix into this block. The sort ignores case,
                        // so "bob" and "Bob" compare equal.
                        Collections.sort(members, new Comparator<Guest>() {
                            @Override
                            public int compare(Guest lhs, Guest rhs) {
                                return lhs.name.compareToIgnoreCase(rhs.name);
                            }
                        });

                        List<Guest> attendees = new ArrayList<>();
                        List<Guest> unmatchedEmailInvites = new ArrayList<>();
                        List<Guest> unmatchedPhoneInvites = new ArrayList<>();

                        List<ContactEntry> emailContacts = contacts.getEmailContacts();
                        List<ContactEntry> phoneContacts = contacts.getPhoneContacts();

                        // Invites matching a local contact get its name; the rest are listed after them
                        for (ContactInfo invite : invites) {
                            Guest guest = new Guest();
                            guest.name = "";
                            // An invite type other than 0 or 1 leaves id unassigned here but still
                            // takes the email branch below, because that branch handles every
                            // non-zero type.
                            if (invite.type == 1) {
                                guest.id = -1l;
                            } else if (invite.type == 0) {
                                guest.id = 0;
                            }
                            guest.contact = invite.contactInfo;
                            if (invite.type == 0) {
                                guest.formattedAddress = PhoneUtils.formatForDisplay(invite.contactInfo);
                                boolean foundMatch = false;
                                for (ContactEntry contact : phoneContacts) {
                                    // Phone matching uses exact string equality, so a match needs
                                    // the invite and the contact to store the number in the same
                                    // format. Email matching below ignores case.
                                    if (contact.phone.equals(invite.contactInfo)) {
                                        guest.name = contact.name;
                                        foundMatch = true;
                                        break;
                                    }
                                }
                                if (!foundMatch) {
                                    unmatchedPhoneInvites.add(guest);
                                } else {
                                    attendees.add(guest);
                                }
                            } else {
                                guest.formattedAddress = invite.contactInfo;
                                boolean foundMatch = false;
                                for (ContactEntry contact : emailContacts) {
                                    if (contact.email.equalsIgnoreCase(invite.contactInfo)) {
                                        guest.name = contact.name;
                                        foundMatch = true;
                                        break;
                                    }
                                }
                                if (!foundMatch) {
                                    unmatchedEmailInvites.add(guest);
                                } else {
                                    attendees.add(guest);
                                }
                            }
                        }

                        Collections.sort(attendees, new Comparator<Guest>() {
                            @Override
                            public int compare(Guest lhs, Guest rhs) {
                                return lhs.name.compareToIgnoreCase(rhs.name);
                            }
                        });

                        // Unmatched invites have an empty name, so they are sorted by their raw
                        // contact address, ignoring case.
                        Collections.sort(unmatchedPhoneInvites, new Comparator<Guest>() {
                            @Override
                            public int compare(Guest lhs, Guest rhs) {
                                return lhs.contact.compareToIgnoreCase(rhs.contact);
                            }
                        });

                        Collections.sort(unmatchedEmailInvites, new Comparator<Guest>() {
                            @Override
                            public int compare(Guest lhs, Guest rhs) {
                                return lhs.contact.compareToIgnoreCase(rhs.contact);
                            }
                        });

                        // Resulting order: registered guests, then matched invites, then unmatched
                        // email invites, then unmatched phone invites.
                        members.addAll(attendees);
                        members.addAll(unmatchedEmailInvites);
                        members.addAll(unmatchedPhoneInvites);

                        // The current user is always shown first
                        long currentUserId = appContext.getUserRepo().getAccount().id;
                        Guest self = null;
                        // Only the first guest whose id equals the account id is moved to index 0.
                        // The other rows keep their relative order.
                        for (Guest guest : members) {
                            if (guest.id == currentUserId) {
                                self = guest;
                                break;
                            }
                        }
                        if (self != null) {
                            members.remove(self);
                            members.add(0, self);
                        }
                        // Loading is cleared before the rows are built. publishGuests reads
                        // currentEvent for the manager and owner checks.
                        guestListLoading.setValue(false);
                        publishGuests(members);
                    }

                    @Override
                    public void onError(String error) {
                        // Unlike ban and remove, a load failure shows the server's own error text
                        // rather than a fixed message.
                        guestListLoading.setValue(false);
                        getMessages()
                                .setValue(new com.evlarix.veri.viewmodel.Event<>(error));
                    }
                });
    }
}
