/*
 * Backs an invite-guests screen: it loads contacts from one of three sources, lets the user
 * search, select or type in new contacts, and sends invites for the selection. setMedium must be
 * called first, because filtering, publishing and analytics all read medium. Each load attaches
 * repository LiveData as a source of the guestList mediator; the load callback detaches it and
 * stores the list on the executor thread. Searching rebuilds filteredContacts, and taps index into
 * it. sendInvites splits selectedGuests into valid and invalid contacts, alerts about the invalid
 * ones, sends the rest and attaches the send result the same way.
 */
package com.evlarix.veri.guestlist.list;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.dto.EventGuestsAndInvites;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.contacts.PhoneUtils;
import com.evlarix.veri.guestlist.invite.GuestInviteRepository;
import com.evlarix.veri.model.ContactEntry;
import com.evlarix.veri.model.ContactInfo;
import com.evlarix.veri.model.Guest;
import com.evlarix.veri.repository.TaggedValue;
import com.evlarix.veri.viewmodel.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

public class ContactsViewModel extends ViewModel {
  final String tag = "ContactsViewModel";
  private InviteMedium medium;
  private long eventId;
  /**
   * Full list for the current medium, replaced as a whole when a load finishes; onContactClicked
   * appends typed-in contacts here so later searches still find them.
   */
  private List<ContactEntry> contacts = new ArrayList<>();
  /**
   * Rows currently shown; the position passed to onContactClicked indexes this list, so it must
   * match what was last published.
   */
  private List<ContactEntry> filteredContacts = new ArrayList<>();
  /**
   * Keeps selection in tap order and ignores repeats; membership relies on ContactEntry's equals
   * and hashCode.
   */
  private LinkedHashSet<ContactEntry> selectedGuests = new LinkedHashSet<>();
  /**
   * Serves both as the published list state and as the host for repository LiveData; a
   * MediatorLiveData only observes its sources while it is itself observed.
   */
  private MediatorLiveData<GuestListState> guestList = new MediatorLiveData<>();
  private MutableLiveData<Boolean> loading = new MutableLiveData<>();
  private MutableLiveData<InviteButtonState> inviteButtonState = new MutableLiveData<>();
  private MutableLiveData<String> searchText = new MutableLiveData<>();
  /**
   * Event codes emitted here: 2 after a typed-in contact is created, 3 after the selection is
   * cleared.
   */
  private MutableLiveData<Event<Integer>> resultCode = new MutableLiveData<>();
  private MutableLiveData<Event<String>> messages = new MutableLiveData<>();
  private MutableLiveData<Event<Alert>> alerts = new MutableLiveData<>();
  GuestInviteRepository guestRepository;
  /**
   * Placeholder row whose name mirrors the search text; onContactClicked recognises it by
   * reference, not by content.
   */
  private ContactEntry newGuest;
  Executor executor;

  public ContactsViewModel(AppComponents components, ContactsRepository contactsRepository,
                           long eventId, Executor executor) {
    this.guestRepository = new GuestInviteRepository(components, contactsRepository, eventId);
    this.eventId = eventId;
    this.executor = executor;
    this.newGuest = new ContactEntry();
    // Marked valid so the row is tappable and not labelled "Not Available".
    this.newGuest.valid = true;
    // Publishes the initial state "Invite (0) Guests", disabled because nothing is selected.
    updateInviteButton(false);
  }

  /**
   * Case-insensitive ordering; a null name would throw.
   */
  private static int compareByName(Guest g1, Guest g2) {
    return g1.name.compareToIgnoreCase(g2.name);
  }

  private static int compareByName(ContactInfo info1, ContactInfo info2) {
    return info1.name.compareToIgnoreCase(info2.name);
  }

  private ContactEntry convertPhoneContact(Guest guest) {
    ContactEntry cont = new ContactEntry();
    cont.name = guest.name;
    cont.guestId = guest.id;
    cont.phone = guest.contact;
    cont.valid = true;
    return cont;
  }

  private ContactEntry convertEmailContact(ContactInfo info) {
    ContactEntry c = new ContactEntry();
    c.name = info.name;

    // type 0 holds a phone number, anything else an email address
    if (info.type == 0) {
      c.phone = info.contactInfo;
    } else {
      c.email = info.contactInfo;
    }

    c.valid = true;
    return c;
  }

  // status codes: 1 = success, 2 = error, 3 = loading
  private void onInviteResult(LiveData liveData, int contactSize, TaggedValue taggedValue) {
    if (taggedValue == null) return;
    switch (taggedValue.getCode()) {
      case 3:
        loading.setValue(true);
        break;
      case 1:
        guestList.removeSource(liveData);
        loading.setValue(false);
        String plural = contactSize > 1 ? " invites" : " invite";
        messages.setValue(new Event<>(contactSize + plural + " sent"));
        clearSelection();
        break;
      case 2:
        guestList.removeSource(liveData);
        loading.setValue(false);
        updateInviteButton(false);
        messages.setValue(new Event<>(taggedValue.getMessage()));
        break;
    }
  }

  private void onEmailContactsLoaded(LiveData liveData, TaggedValue taggedValue) {
    // Success detaches the source and stores the list off the main thread. An error only clears
    // loading and leaves the source attached. Other codes, such as loading, are ignored.
    if (taggedValue == null) return;
    switch (taggedValue.getCode()) {
      case 1:
        guestList.removeSource(liveData);
        executor.execute(() -> applyEmailContacts(taggedValue));
        break;
      case 2:
        loading.postValue(false);
        VeriLog.logError(tag, "error getting email contacts");
        break;
    }
  }

  /**
   * Runs on the executor, so it uses postValue; the value is cast unchecked to a list of entries.
   */
  private synchronized void applyEmailContacts(TaggedValue taggedValue) {
    contacts = (List) taggedValue.getValue();
    resetFilteredContacts();
    loading.postValue(false);
  }

  /**
   * Builds one analytics event and tracks it once per contact; three contacts give three identical
   * track calls. It runs on the executor.
   */
  private void sendInviteEvents(String actionSource, List<ContactEntry> toContacts) {
    com.evlarix.veri.model.Event event = guestRepository.getEvent(eventId);
    String label = medium.getLabel();
    AnalyticsEvent newEvent = new AnalyticsEvent
        .Builder().setEventName("Send Event Invite").setAction("send invite")
        .setActionSource(actionSource)
        .addProperty("invite medium", label).build();
    for (int i = 0; i < toContacts.size(); i++) {
      Analytics.trackWithInfo(newEvent, event);
    }
  }

  /**
   * For a single invalid contact, with 2 valid ones and empty phone and email "a@x", this yields
   * "Invited 2 contacts! However, we've detected that the contact info for Ann a@x is invalid...".
   * With several, each contributes "name: info, " and the final two characters are cut off. Phone
   * must be non-null, and email is used when phone is empty.
   */
  private void showInviteResult(List<ContactEntry> toContacts, List<ContactEntry> invalidContacts) {
    if (invalidContacts.isEmpty()) return;
    String invitesSent = "Invited " + toContacts.size() + " contacts!";

    if (toContacts.size() == 1) {
      invitesSent = "Invited 1 contact!";
    }

    String invalidSubText;

    if (invalidContacts.size() == 1) {
      ContactEntry invalidContact = invalidContacts.get(0);
      String contactInfo = invalidContact.phone.isEmpty() ? invalidContact.email :
          invalidContact.phone;
      invalidSubText = invalidContact.name + " " + contactInfo;

      if (!toContacts.isEmpty()) {
        invalidSubText = invitesSent + " However, we've detected that the contact info for "
            + invalidSubText + " is invalid. Please go to Contacts to edit the contact"
            + " info and try again.";
      } else {
        invalidSubText = "We've detected the contact info for " + invalidSubText
            + " is invalid. Please go to Contacts to edit the contact"
            + " info and try again.";
      }
    } else {
      StringBuilder builder = new StringBuilder();

      for (ContactEntry invalidContact : invalidContacts) {
        String contactInfo = invalidContact.phone.isEmpty() ? invalidContact.email :
            invalidContact.phone;
        String subText = invalidContact.name + ": " + contactInfo + ", ";
        builder.append(subText);
      }

      invalidSubText = builder.toString();
      invalidSubText = invalidSubText.substring(0, invalidSubText.length() - 2);

      if (!toContacts.isEmpty()) {
        invalidSubText = invitesSent + " However, we've detected that the contact info for "
            + invalidSubText + " are invalid. Please go to Contacts to edit the contact"
            + " info and try again.";
      } else {
        invalidSubText = "We've detected the contact info for " + invalidSubText
            + " are invalid. Please go to Contacts to edit the contact"
            + " info and try again.";
      }
    }

    alerts.setValue(new Event<>(new Alert("", invalidSubText)));
  }

  /**
   * The flag can only turn an enabled button off; it never enables an empty selection. With 2
   * selected and disabled true, the result is "Invite (2) Guests", disabled.
   */
  private void updateInviteButton(boolean disabled) {
    String text = "Invite (" + selectedGuests.size() + ") Guests";
    InviteButtonState newState = new InviteButtonState(text, !selectedGuests.isEmpty());

    if (newState.enabled && disabled) {
      newState.enabled = false;
    }

    inviteButtonState.setValue(newState);
  }

  private void onPhoneContactsLoaded(LiveData liveData, TaggedValue taggedValue) {
    // Same handling as the email loader: a success detaches the source, and an error keeps it
    // attached.
    if (taggedValue == null) return;
    switch (taggedValue.getCode()) {
      case 1:
        guestList.removeSource(liveData);
        executor.execute(() -> applyPhoneContacts(taggedValue));
        break;
      case 2:
        loading.postValue(false);
        VeriLog.logError(tag, "error getting contacts");
        break;
    }
  }

  private synchronized void applyPhoneContacts(TaggedValue taggedValue) {
    contacts = (List) taggedValue.getValue();
    resetFilteredContacts();
    loading.postValue(false);
  }

  /**
   * Unlike the other loaders, an error here also detaches the source, and it uses setValue because
   * it runs on the observer thread.
   */
  private void onEventContactsLoaded(LiveData liveData, TaggedValue taggedValue) {
    if (taggedValue == null) return;
    switch (taggedValue.getCode()) {
      case 1:
        guestList.removeSource(liveData);
        executor.execute(() -> applyEventContacts(taggedValue));
        break;
      case 2:
        guestList.removeSource(liveData);
        loading.setValue(false);
        break;
    }
  }

  /**
   * Guests are sorted and placed first, then invites are sorted and appended, so the result is two
   * name-sorted blocks, not one merged order. The sorts reorder the lists inside the repository's
   * value in place.
   */
  private synchronized void applyEventContacts(TaggedValue taggedValue) {
    List<ContactEntry> allContacts = new ArrayList<>();
    List<Guest> guests = ((EventGuestsAndInvites) taggedValue.getValue()).eventGuests;
    Collections.sort(guests, (g1, g2) -> compareByName(g1, g2));

    for (Guest g : guests) {
      ContactEntry c = convertPhoneContact(g);
      allContacts.add(c);
    }

    List<ContactInfo> invites = ((EventGuestsAndInvites) taggedValue.getValue()).invites;
    Collections.sort(invites, (info1, info2) -> compareByName(info1, info2));

    for (ContactInfo info : invites) {
      ContactEntry c = convertEmailContact(info);
      allContacts.add(c);
    }

    contacts = allContacts;
    resetFilteredContacts();
    loading.postValue(false);
  }

  /**
   * An empty query shows every contact without the placeholder row. Otherwise the query is a
   * case-insensitive substring match over name, phone and email, which must all be non-null. For
   * example, "an" matches both "Ann" and "Dana".
   */
  private synchronized void filterContacts(String newSearchQuery) {
    filteredContacts.clear();

    if (newSearchQuery.equals("")) {
      filteredContacts.addAll(contacts);
    } else {
      for (ContactEntry c : contacts) {
        if (c.name.toLowerCase().contains(newSearchQuery.toLowerCase()) ||
            c.phone.toLowerCase().contains(newSearchQuery.toLowerCase()) ||
            c.email.toLowerCase().contains(newSearchQuery.toLowerCase())) {
          filteredContacts.add(c);
        }
      }

      // The typed text appears last as an addable row, except for EVENTS, where only existing
      // guests can be picked.
      if (!medium.equals(InviteMedium.EVENTS)) filteredContacts.add(newGuest);
    }

    // Set even when the row is not shown, so a tap reads the latest query.
    newGuest.name = newSearchQuery;
    publishGuestList();
  }

  private void loadEventContacts() {
    // Shows loading before attaching the source; the load callback clears it.
    loading.setValue(true);
    LiveData guestRepositoryData = guestRepository.loadEvent();
    guestList.addSource(guestRepositoryData,
                taggedValue -> onEventContactsLoaded(guestRepositoryData, (TaggedValue) taggedValue));
  }

  private void loadPhoneContacts() {
    loading.setValue(true);
    LiveData contactsData = guestRepository.getPhoneContacts();
    guestList.addSource(contactsData,
                taggedValue -> onPhoneContactsLoaded(contactsData, (TaggedValue) taggedValue));
  }

  private void loadEmailContacts() {
    loading.setValue(true);
    LiveData contactsData = guestRepository.getEmailContacts();
    guestList.addSource(contactsData,
                taggedValue -> onEmailContactsLoaded(contactsData, (TaggedValue) taggedValue));
  }

  /**
   * Each row's address is the phone, or the email if the phone is empty. A leading "00" is
   * dropped, so "0044123" becomes "44123". Selection is taken from selectedGuests, and postValue
   * makes this callable from the executor.
   */
  private void publishGuestList() {
    List<GuestInfo> contactList = new ArrayList<>();

    for (ContactEntry cont : filteredContacts) {
      GuestInfo guest = new GuestInfo();
      guest.name = cont.name;
      String address;

      if (!cont.phone.isEmpty()) {
        address = cont.phone;
      } else {
        address = cont.email;
      }

      guest.guestId = cont.guestId;

      if (address.startsWith("00")) {
        address = address.substring(2);
      }

      if (!cont.valid) {
        address += " - Not Available";
      }

      guest.valid = cont.valid;
      guest.address = address;
      guest.selected = selectedGuests.contains(cont);
      contactList.add(guest);
    }

    GuestListState newState = new GuestListState();
    newState.guests = contactList;
    // The empty state depends on the whole list being empty, not on an empty search result, and
    // only for EVENTS.
    newState.showEmptyState = contacts.isEmpty() && medium.equals(InviteMedium.EVENTS);
    guestList.postValue(newState);
  }

  private void resetFilteredContacts() {
    filteredContacts.clear();
    filteredContacts.addAll(contacts);
    // Also resets the placeholder's text so a stale query cannot be added.
    newGuest.name = "";
    publishGuestList();
  }

  /**
   * Tapping the placeholder with PHONE needs more than 6 characters: "1234567" reaches
   * buildContact, while "123456" raises an alert. Email input is trimmed and validated. A null
   * from the repository leaves everything unchanged without an alert. On success the placeholder
   * is swapped for the new contact, which is then selected and kept in contacts. Other valid rows
   * toggle selection; invalid rows are only logged.
   */
  public synchronized void onContactClicked(int position) {
    ContactEntry cont = filteredContacts.get(position);

    if (cont == newGuest) {
      ContactEntry validContact = null;
      String text = newGuest.name;

      if (medium.equals(InviteMedium.PHONE)) {
        if (text.length() > 6) {
          validContact = guestRepository.buildContact(text);
        } else {
          alerts.setValue(new Event<>(new Alert("Wait!",
              "You can only add a valid phone number!")));
        }
      } else if (medium.equals(InviteMedium.EMAIL)) {
        text = text.trim();

        if (PhoneUtils.isValidEmail(text)) {
          validContact = guestRepository.createEmailEntry(text);
        } else {
          alerts.setValue(new Event<>(new Alert("Wait!",
              "You can only add a valid email!")));
        }
      }

      if (validContact != null) {
        filteredContacts.remove(newGuest);
        filteredContacts.add(validContact);
        publishGuestList();
        selectedGuests.add(validContact);
        contacts.add(validContact);
        newGuest.name = "";
        resultCode.setValue(new Event<>(2));
      }
    } else if (cont.valid) {
      if (selectedGuests.contains(cont)) {
        selectedGuests.remove(cont);
      } else {
        selectedGuests.add(cont);
      }
    } else {
      VeriLog.logInfo(tag, "user tried to invite phone with invalid country");
    }

    publishGuestList();
    updateInviteButton(false);
  }

  /**
   * Every call starts a fresh load and attaches another source.
   */
  public void setMedium(InviteMedium newMedium) {
    this.medium = newMedium;

    switch (medium) {
      case PHONE:
        loadPhoneContacts();
        break;
      case EMAIL:
        loadEmailContacts();
        break;
      case EVENTS:
        loadEventContacts();
        break;
    }
  }

  public void onSearchQueryChanged(String newSearchQuery) {
    filterContacts(newSearchQuery);
  }

  /**
   * Only emits empty text; it does not refilter by itself.
   */
  public void clearSearchText() {
    searchText.setValue("");
  }

  /**
   * A contact is sendable if either its phone or its email passes validation. The invalid-contact
   * alert is shown even while the valid ones are sent. The button is disabled until onInviteResult
   * reports a result, and sentCount feeds the "sent" message.
   */
  public void sendInvites(String actionSource) {
    if (selectedGuests.isEmpty()) return;

    int sentCount;
    List<ContactEntry> contacts = new ArrayList<>(selectedGuests);
    List<ContactEntry> invalidContacts = new ArrayList<>();
    List<ContactEntry> toContacts = new ArrayList<>();

    for (ContactEntry c : contacts) {
      if (guestRepository.isValidPhone(c.phone) || guestRepository.isValidEmail(c.email)) {
        toContacts.add(c);
      } else {
        invalidContacts.add(c);
      }
    }

    if (!invalidContacts.isEmpty()) {
      showInviteResult(toContacts, invalidContacts);
    }

    if (!toContacts.isEmpty()) {
      executor.execute(() -> sendInviteEvents(actionSource, toContacts));
      updateInviteButton(true);
      sentCount = toContacts.size();
      LiveData sendInvitesData = guestRepository.sendInvites(toContacts);
      guestList.addSource(sendInvitesData,
                  taggedValue -> onInviteResult(sendInvitesData, sentCount,
                      (TaggedValue) taggedValue));
    }
  }

  /**
   * Publishes an empty state, so the list shows no rows until the next publish; contacts and
   * filteredContacts are left unchanged.
   */
  public void clearSelection() {
    selectedGuests.clear();
    updateInviteButton(false);
    searchText.setValue("");
    resultCode.setValue(new Event<>(3));
    guestList.postValue(new GuestListState());
  }

  public LiveData<GuestListState> getGuestList() {
    return guestList;
  }

  public LiveData<Event<Integer>> getResultCode() {
    return resultCode;
  }

  public LiveData<Boolean> getLoading() {
    return loading;
  }

  public LiveData<String> getSearchText() {
    return searchText;
  }

  public MutableLiveData<Event<String>> getMessages() {
    return messages;
  }

  public MutableLiveData<Event<Alert>> getAlerts() {
    return alerts;
  }

  public MutableLiveData<InviteButtonState> getInviteButtonState() {
    return inviteButtonState;
  }

  public enum InviteMedium {
    /**
     * The label becomes the "invite medium" analytics property.
     */
    PHONE("sms"), EMAIL("email"), EVENTS("other events");

    private String label;

    InviteMedium(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  /**
   * Inner, non-static class, so each instance holds a reference to its ViewModel; showEmptyState
   * defaults to false.
   */
  public class GuestListState {
    public List<GuestInfo> guests = new ArrayList<>();
    public boolean showEmptyState;
  }

  public class InviteButtonState {
    public String text;
    /**
     * Mutable so updateInviteButton can force it off after construction.
     */
    public boolean enabled;

    public InviteButtonState(String text, boolean enabled) {
      this.text = text;
      this.enabled = enabled;
    }
  }

  /**
   * The invalid-contact alert passes an empty title, while the typed-in contact checks use
   * "Wait!".
   */
  public class Alert {
    public String title;
    public String message;

    public Alert(String title, String message) {
      this.title = title;
      this.message = message;
    }
  }
}
