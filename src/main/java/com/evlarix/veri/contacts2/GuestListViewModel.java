/*
 * Backs the guest list screen of one event and exposes its state and one-shot events as LiveData.
 * The constructor listens to the events list and records the event whose id matches as
 * currentEvent. MediatorLiveData only follows its sources while it has an active observer, so
 * getEventData must be observed before the methods that read currentEvent. Guest loading goes
 * through GuestListCallback, which calls publishGuests to turn participants into GuestItem rows.
 * Ban, status update, leave and remove requests report back through their callbacks or the
 * repository result, and each success reloads the list.
 */
package com.evlarix.veri.contacts2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.api.request.AcceptInviteRequest;
import com.evlarix.veri.contacts.ContactRepositoryImpl;
import com.evlarix.veri.contacts.ContactsRepository;
import com.evlarix.veri.countrypicker.CountryLoader;
import com.evlarix.veri.guestlist.data.GuestRepository;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Participant;
import com.evlarix.veri.result.events.EventsRepository;
import com.evlarix.veri.tasks.ReconcileContactNamesTask;
import com.evlarix.veri.upload.UploadDatabase;
import com.evlarix.veri.viewmodel.BaseViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class GuestListViewModel extends BaseViewModel {
  private UploadDatabase uploadDatabase;
  /**
   * Set only by the eventData source; loadGuests, updateGuestStatus, banGuest, leaveEvent and
   * publishGuests read it without a null check.
   */
  private Event currentEvent;
  private MediatorLiveData<Event> eventData = new MediatorLiveData<>();
  private MutableLiveData<GuestListState> guestListData = new MutableLiveData<>();
  MutableLiveData<com.evlarix.veri.viewmodel.Event<NavigationEvent>> navigationEvents = new MutableLiveData<>();
  /**
   * Set to true when a load starts and back to false by GuestListCallback on either outcome;
   * removeGuest also drives it from its repository result.
   */
  MediatorLiveData<Boolean> loadingState = new MediatorLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> shareLinkEvent = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> copyEvent = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<Participant>> registeredGuestEvent = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<Participant>> pendingGuestEvent = new MutableLiveData<>();
  ContactsRepository contactRepository;
  private GuestRepository guestRepository;
  String tag = "GuestListViewModel";


  public class GuestListState {
    public List<GuestItem> guests;
  }

  public GuestListViewModel(ServiceLocator serviceLocator, long eventId, CountryLoader countryLoader, UploadDatabase uploadDatabase) {
    super(serviceLocator);
    this.uploadDatabase = uploadDatabase;
    guestRepository = new GuestRepository(serviceLocator, eventId);
    contactRepository = new ContactRepositoryImpl(serviceLocator.getEventInfo(), countryLoader, serviceLocator.getUserRepo().getCurrentUser().countryCode);
    // Every refreshed list that contains the event updates currentEvent and re-emits it.
    eventData.addSource(EventsRepository.getInstance().refreshEvents(), list -> {

      if (list != null) {
        for (Event event : list) {
          if (event.eventId == eventId) {
            currentEvent = event;
            eventData.b(event);
          }
        }
      }
    });
  }

  void publishGuests(List<Participant> guestsList) {
    GuestListState state = new GuestListState();
    // Every row gets the same editable flag from whether the current user manages the event,
    // except the current user's own row.
    boolean canDelete = currentEvent.isManager();
    long ownerId = serviceLocator.getUserRepo().getCurrentUser().id;
    List<GuestItem> newStateItems = new ArrayList<>();
    for (Participant guest : guestsList) {
      GuestItem guestItem = new GuestItem();
      guestItem.guest = guest;
      // hosts are labelled Owner or Admin
      if (guest.host) {
        // The host whose id equals the event's userId is labelled Owner, and any other host is
        // labelled Admin; non-hosts keep a null role.
        if (guest.id == currentEvent.userId) {
          guestItem.role = "Owner";
        } else {
          guestItem.role = "Admin";
        }
      }
      guestItem.editable = canDelete;
      // can't remove myself if i'm the creator
      if (guest.id == ownerId) {
        if (currentEvent.userId == ownerId) {
          guestItem.removable = false;
        } else {
          guestItem.removable = true;
        }
        guestItem.editable = false;
      }
      // name
      if (guest.id > 0) {
        guestItem.displayName = guest.name;
      } else {
        // not a registered user, fall back to the readable contact info
        guestItem.displayName = guest.name;
        if (guestItem.displayName == null || guestItem.displayName.isEmpty()) {
          guestItem.displayName = guest.contactInfoReadable;
        }
      }
      guestItem.guestId = guest.id;
      newStateItems.add(guestItem);
    }
    state.guests = newStateItems;
    guestListData.b(state);
  }

  /**
   * The result arrives asynchronously through GuestListCallback, which ends in publishGuests.
   */
  final void loadGuests() {
    loadingState.b(true);
    serviceLocator.getApi().getGuests(currentEvent.eventId, false, new GuestListCallback(this));
  }

  public void updateGuestStatus(Participant guest) {
    serviceLocator.getApi().updateInvite(currentEvent.eventId, guest.contactInfo, new ReloadCallback(this));
  }

  /**
   * A non-host goes through guestRepository.removeGuest, while a host goes through
   * guestRepository.addGuest with the same id.
   */
  public void removeGuest(Participant guest) {
    final LiveData<Result<Boolean>> removeGuestResult;
    if (!guest.host) {
      removeGuestResult = guestRepository.removeGuest(guest.id);
    } else {
      removeGuestResult = guestRepository.addGuest(guest.id);
    }

    // status 1 is success, 2 is error, 3 is loading
    loadingState.addSource(removeGuestResult, result -> {
      switch (result.getStatus()) {
        case 2:
          loadingState.removeSource(removeGuestResult);
          loadingState.b(false);
          getMessages().b(new com.evlarix.veri.viewmodel.Event<>(result.getMessage()));
          break;
        case 1:
          loadingState.removeSource(removeGuestResult);
          loadingState.b(false);
          loadGuests();
          break;
        case 3:
          loadingState.b(true);
          break;
      }
    });
  }

  @Override
  public MutableLiveData<Boolean> getLoadingState() {
    return loadingState;
  }

  /**
   * Uses the same id rule as publishGuests: ids above zero raise the registered-guest event, and
   * placeholders raise the pending-guest event.
   */
  public void selectGuest(Participant guest) {
    if (guest.id > 0) {
      registeredGuestEvent.b(new com.evlarix.veri.viewmodel.Event<>(guest));
    } else {
      pendingGuestEvent.b(new com.evlarix.veri.viewmodel.Event<>(guest));
    }
  }

  public void banGuest(Participant guest) {
    serviceLocator.getApi().banGuest(currentEvent.eventId, guest.id, new BanGuestCallback(this, guest));
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getShareLinkEvent() {
    return shareLinkEvent;
  }

  public LiveData<Event> getEventData() {
    return eventData;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<NavigationEvent>> getNavigationEvents() {
    return navigationEvents;
  }

  public LiveData<GuestListState> getGuestListData() {
    return guestListData;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getCopyEvent() {
    return copyEvent;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<Participant>> getRegisteredGuestEvent() {
    return registeredGuestEvent;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<Participant>> getPendingGuestEvent() {
    return pendingGuestEvent;
  }

  public enum NavigationEvent {
    LEAVE_EVENT,
    GO_TO_PHONE_INVITES,
    GO_TO_EMAIL_INVITES,
    GO_TO_EVENTS_INVITES,
    REQUEST_CONTACTS_PERMISSIONS
  }

  public void shareEventLink() {
    if (currentEvent != null) {
      shareLinkEvent.b(new com.evlarix.veri.viewmodel.Event<>(currentEvent.hash));
    }
  }

  /**
   * Does nothing until currentEvent is known; managers and other users get a different query
   * suffix on the link built from the event hash.
   */
  public void shareInviteLink() {
    Event event = currentEvent;
    if (event == null) {
      return;
    }
    String redirect = "?t=f";
    if (event.isManager()) {
      redirect = "?t=e";
    }
    String link = "invite.example/to/" + currentEvent.hash + redirect;
    shareLinkEvent.b(new com.evlarix.veri.viewmodel.Event<>(link));
  }

  public void goToEmailInvites() {
    navigationEvents.b(new com.evlarix.veri.viewmodel.Event<>(NavigationEvent.GO_TO_EMAIL_INVITES));
  }

  public void goToEventsInvites() {
    navigationEvents.b(new com.evlarix.veri.viewmodel.Event<>(NavigationEvent.GO_TO_EVENTS_INVITES));
  }

  public void goToPhoneInvites() {
    navigationEvents.b(new com.evlarix.veri.viewmodel.Event<>(NavigationEvent.GO_TO_PHONE_INVITES));
  }

  public void copyText() {
    Event event = currentEvent;
    if (event != null) {
      copyEvent.b(new com.evlarix.veri.viewmodel.Event<>(event.eventName));
    }
  }

  /**
   * Local share sessions are deleted before the request is sent, so they are gone even when
   * LeaveEventCallback reports an error.
   */
  public void leaveEvent() {
    uploadDatabase.deleteShareSessions(currentEvent.eventId);
    AcceptInviteRequest acceptInviteRequest = new AcceptInviteRequest();
    acceptInviteRequest.eventId = currentEvent.eventId;
    acceptInviteRequest.accepted = 2;
    serviceLocator.getApi().respondToInvite(acceptInviteRequest, new LeaveEventCallback(this));
  }

  /**
   * Skipped while currentEvent is unknown; each call reloads the guests and starts contact-name
   * reconciliation on a newly created single-thread executor.
   */
  public void syncGuests() {
    if (currentEvent != null) {
      loadGuests();
      new ReconcileContactNamesTask(serviceLocator.getUserRepo(), serviceLocator.getApi(),
          contactRepository, Executors.newSingleThreadExecutor()).reconcile();
    }
  }

}
