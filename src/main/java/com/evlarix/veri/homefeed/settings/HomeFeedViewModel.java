/*
 * Feeds the home screen from the repository's event list and from the account. On each list
 * change, the observer added in the constructor publishes the raw list, then sorts it and builds
 * the rows on a background thread. Tapping an event goes through onEventSelected, which may first
 * accept the invite and then emits an EventAction through openEvent. FeedState is one mutable
 * object, changed in place and set again on its LiveData after each change. Notification counts,
 * popups, host info and analytics tracking use the same repository and account data.
 */
package com.evlarix.veri.homefeed.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent.Builder;
import com.evlarix.veri.homefeed.repository.HomeActivityRepository;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.photosfeed.viewmodel.EventInfo;
import com.evlarix.veri.repository.TaggedValue;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds feed rows from the repository's event list and publishes user actions as
 * com.evlarix.veri.viewmodel.Event values.
 */
public class HomeFeedViewModel extends ViewModel {
  final String tag = "HomeFeedViewModel";
  AppComponents appComponent;
  PhotoUploadDatabase uploader;
  private HomeActivityRepository homeRepository;

  /**
   * Field initializers run before this body, so the LiveData fields declared further down are
   * ready here. Mapping observeNotificationCount starts the count request as soon as the view
   * model is built. With no account, feedStateLiveData stays unset and only a crash report is
   * recorded.
   */
  public HomeFeedViewModel(AppComponents appContext, PhotoUploadDatabase db) {
    this.appComponent = appContext;
    this.uploader = db;
    feedState = new FeedState();
    homeRepository = new HomeActivityRepository(appContext, db);
    notificationCount = Transformations.map(homeRepository.observeNotificationCount(), HomeFeedViewModel::unwrapCount);

    AccountData account = appContext.getUserRepo().getAccount();
    if (account != null) {
      // Unverified accounts get a read-only feed.
      feedState.readOnly = !account.verified;
      feedStateLiveData.setValue(feedState);
    } else {
      FirebaseCrashlytics.getInstance().recordException(new NullPointerException("account info is empty"));
    }

    eventItems.addSource(homeRepository.getEvents(), new Observer<List<Event>>() {
      private void updateFeed(List<Event> events) {
        List<Event> sortedEvents = sortEvents(events);
        eventItems.postValue(buildFeedItems(sortedEvents));
      }

      public void handleEvents(List<Event> events) {
        System.out.println("jkr onchanged: " + events);
        // feedEvents gets the raw list at once on the calling thread. Sorting and row building run
        // on a background thread, which is why updateFeed uses postValue.
        feedEvents.setValue(new com.evlarix.veri.viewmodel.Event<>(events));
        AsyncTask.execute(() -> {
          updateFeed(events);
        });
      }

      @Override
      public void onChanged(List<Event> events) {
        handleEvents(events);
      }
    });

    // Accounts that have not accepted the current terms get the terms prompt as soon as the view
    // model is built.
    if (appContext.getUserRepo().getAccount() != null
        && !appContext.getUserRepo().isTosAccepted(appContext.getUserRepo().getAccount().id)) {
      VeriLog.logInfo(tag, "user logged in but hasn't accepted new TOS, show");
      termsPrompt.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
    }
  }

  /**
   * Only code 1 yields a number. Pending and failed results map to null, so observers of
   * getNotificationCount must handle null.
   */
  private static Integer unwrapCount(TaggedValue<Integer> result) {
    if (result.getCode() == 1) {
      return result.getValue();
    }
    return null;
  }

  /**
   * Returns a new list and leaves the input unchanged: events not yet ended come first by
   * startTime ascending, then ended events by endTime descending. For example, A (start 10, not
   * ended), B (start 5, end 8, ended) and C (start 20, end 30, ended) first sort to B, A, C. B and
   * C are then moved out, leaving A, and re-sorted to C, B, giving A, C, B.
   */
  private List<Event> sortEvents(List<Event> events) {
    List<Event> sortedEvents = new ArrayList<>(events);
    Collections.sort(sortedEvents, new Comparator<Event>() {
              @Override
              public int compare(Event o1, Event o2) {
                return Long.valueOf(o1.startTime).compareTo(o2.startTime);
              }
            }
    );
    List<Event> pastEvents = new ArrayList<>();
    for (Event f : sortedEvents) {
      if (AppUtils.hasEnded(f)) {
        pastEvents.add(f);
      }
    }
    sortedEvents.removeAll(pastEvents);
    Collections.sort(pastEvents, new Comparator<Event>() {
      @Override
      public int compare(Event o1, Event o2) {
        return Long.valueOf(o2.endTime).compareTo(o1.endTime);
      }
    });
    sortedEvents.addAll(pastEvents);
    return sortedEvents;
  }

  /**
   * Fed only by the source added in the constructor; its rows are always rebuilt from a fresh
   * sort.
   */
  private final MediatorLiveData<List<ListItem>> eventItems = new MediatorLiveData<>();
  private MutableLiveData<FeedState> feedStateLiveData = new MutableLiveData<>();
  private MutableLiveData<Boolean> loading = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> errorMessage = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> notificationsVisible = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<HostInfo>> hostInfo = new MutableLiveData<>();
  private MediatorLiveData<com.evlarix.veri.viewmodel.Event<EventAction>> eventAction = new MediatorLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> removedFromEventPrompt = new MutableLiveData<>();
  private MediatorLiveData<com.evlarix.veri.viewmodel.Event<Event>> eventDetail = new MediatorLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<EventInfo>> photoUploadPrompt = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<List<Event>>> feedEvents = new MutableLiveData<>();
  private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> termsPrompt = new MutableLiveData<>();

  /**
   * Created in the constructor and changed in place; feedStateLiveData only ever holds this same
   * object.
   */
  FeedState feedState;

  private MutableLiveData<Boolean> popupVisible = new MutableLiveData<>();
  /**
   * Read-only view of popupVisible for observers.
   */
  public LiveData<Boolean> popupVisibleData = popupVisible;

  public class FeedState {
    public boolean readOnly;
    public boolean offline;
  }

  public class ListItem {
    public int type;
    public Object payload;
  }

  public class EventItem {
    public boolean isClosed;
    public boolean isHosting;
    public String eventName;
    public String subtitle;
    public String imageUrl;
    public String countLabel;
    public String actionLabel;
    public boolean highlighted;
    public Event event;
    public int colorRes;
  }

  public class SectionHeader {
    public String title;
  }

  public class HostInfo {
    public String displayName;
    public String email;
  }

  public class EventAction {
    public Event event;
    public String source;
    public boolean fromInvite;
  }

  // item types: 0 = event card, 1 = blank feed card, 2 = section header
  private List<ListItem> buildFeedItems(List<Event> events) {
    List<ListItem> items = new ArrayList<>();
    // Set to the index of the first event that is not isNotYetEnded, in the sorted input; it stays
    // -1 when there is none.
    int pastIndex = -1;
    int i = 0;
    boolean hasActive = false;
    for (Event e : events) {
      if (AppUtils.isNotYetEnded(e)) {
        hasActive = true;
      } else if (pastIndex == -1) {
        pastIndex = i;
      }
      i++;
    }

    // With no active event, a blank card leads the list. An empty input therefore gives just this
    // card and no header.
    if (!hasActive) {
      ListItem pad = new ListItem();
      pad.type = 1;
      items.add(pad);
    }

    for (Event e : events) {
      ListItem item = new ListItem();
      item.type = 0;
      EventItem body = new EventItem();
      // isClosed and isHosting are always opposites, both taken from isManager.
      body.isClosed = !e.isManager();
      body.isHosting = e.isManager();
      body.eventName = e.name;
      body.event = e;

      body.imageUrl = AppUtils.getEventImageUrl(e.id, e.updatedAt);

      body.countLabel = e.assetCount > 0 ? (e.assetCount + " photos & videos") : "No photos yet";
      // Only accepted 1 reads "Open"; every other state reads "Join".
      body.actionLabel = e.accepted == 1 ? "Open" : "Join";
      TimeZone tz = TimeZone.getTimeZone(e.timeZone);
      // Checked for each event because a live, accepted event's subtitle and color depend on an
      // active share session.
      boolean isUploading = homeRepository.isUploading(e.id);
      
      if (AppUtils.isUpcoming(e)) {
        body.colorRes = R.color.text_standard_light;
        if (e.accepted == 1) {
          body.subtitle = "Sharing starts " + AppUtils.formatTimeWithZone(tz, e.startTime);
        } else {
          body.subtitle =
              AppUtils.formatDate(tz, e.startTime) + " at " + AppUtils.formatTimeOfDay(tz, e.startTime);
        }
      } else if (AppUtils.isLive(e)) {
        if (e.accepted == 1) {
          // For accepted 1, a live event shows green and the time until endTime while a share session
          // is active, red "Sharing disabled" otherwise. endTime is in seconds; 1000L gives
          // milliseconds, e.g. 1,000 s becomes 1,000,000 ms.
          body.colorRes = isUploading ? R.color.veri_green : R.color.sharing_disable_red;
          body.subtitle =
              isUploading ? ("Sharing for " + AppUtils
                  .formatLongDuration(System.currentTimeMillis(), e.endTime * 1000L))
                  : "Sharing disabled";
        } else {
          body.colorRes = R.color.text_standard_light;
          body.subtitle = "Sharing started " + AppUtils
              .formatDate(tz, e.startTime) + " at " + AppUtils
              .formatTimeOfDay(tz, e.startTime);
        }
      } else {
        // Events that are neither upcoming nor live show their date range.
        body.colorRes = R.color.text_standard_light;
        body.subtitle = AppUtils.formatDateRangeShort(tz, e.startTime, e.endTime);
      }

      // highlighted stays false unless the event is both live and ending soon.
      if (AppUtils.isLive(e) && AppUtils.isEndingSoon(e)) {
        body.highlighted = true;
      }
      item.payload = body;
      items.add(item);
    }

    // With sorted events A (active), B and C (ended), pastIndex is 1 and the header goes in at 1,
    // giving A, header, B, C. If only B and C exist, pastIndex 0 plus offset 1 puts the header
    // after the blank card, giving blank, header, B, C.
    if (pastIndex > -1) {
      // shift past the blank feed card when it was added
      int offset = hasActive ? 0 : 1;
      pastIndex += offset;
      ListItem item = new ListItem();
      item.type = 2;
      SectionHeader m = new SectionHeader();
      m.title = "Past Events";
      item.payload = m;
      items.add(pastIndex, item);
    }
    return items;
  }

  /**
   * Emits host details only when an account exists; otherwise observers of getHostInfo get
   * nothing.
   */
  private void loadHostInfo() {
    HostInfo value = new HostInfo();
    AccountData account = appComponent.getUserRepo().getAccount();
    if (account != null) {
      value.displayName = account.name;
      value.email = account.email;
      hostInfo.setValue(new com.evlarix.veri.viewmodel.Event<>(value));
    }
  }

  /**
   * Ids of 0 or below are ignored. The source is removed after its first value, so each call
   * delivers one snapshot to eventDetail rather than later updates.
   */
  public void observeEvent(long eventId) {
    if (eventId > 0) {
      LiveData<Event> source = homeRepository.getEvent(eventId);
      eventDetail.addSource(source, new Observer<Event>() {
        @Override
        public void onChanged(Event event) {
          eventDetail.setValue(new com.evlarix.veri.viewmodel.Event<>(event));
          eventDetail.removeSource(source);
        }
      });
    }
  }

  public void checkPopupPreference(SharedPreferences sharedPref) {
    // Defaults to true, so the popup shows until dismissPopup has stored false.
    boolean makeVisible = sharedPref.getBoolean("veri_regular_popup_is_show", true);
    popupVisible.setValue(makeVisible);
  }

  public void selectPhotos(Event event) {
    Analytics
        .trackWithInfo(new Builder().setEventName("Upload Prompt Interaction")
            .addProperty("action", "select photos")
            .addProperty("actionSource", "end event prompt").build(), event);
    EventInfo info = new EventInfo();
    // Event times are in seconds and EventInfo takes milliseconds, so a startTime of 3,600 becomes
    // 3,600,000.
    info.startTime = event.startTime * 1000L;
    info.endTime = event.endTime * 1000L;
    info.applyFilter = true;
    info.selectAll = true;
    info.eventName = event.name;
    info.eventId = event.id;
    info.source = "end event prompt";
    photoUploadPrompt.setValue(new com.evlarix.veri.viewmodel.Event<>(info));
  }

  public void onEventSelected(Event event, String source) {
    // Accepted states 0 and 2 must accept the invite before opening; state 3 only raises the
    // removed-from-event prompt; any other state opens at once.
    if (event.accepted == 0 || event.accepted == 2) {
      loading.setValue(true);
      // acceptInvite sets a pending value at once, and loading stays on until the observer sees
      // code 1 or an error.
      LiveData<TaggedValue<Event>> source1 = homeRepository.acceptInvite(event);
      eventAction.addSource(source1, new Observer<TaggedValue<Event>>() {
        @Override
        public void onChanged(TaggedValue<Event> result) {
          if (result.getCode() == 1) {
            Event value = result.getValue();
            Analytics.trackWithInfo(new Builder().setEventName("Event Interaction")
                .addProperty("action", "accept invite")
                .addProperty("actionSource", source).build(), value);
            List<Event> events = new ArrayList<>();
            events.add(value);
            // On success feedEvents carries only the accepted event, not the whole list.
            feedEvents.setValue(new com.evlarix.veri.viewmodel.Event<>(events));
            loading.setValue(false);
            // Removing the source before openEvent stops any later value from opening the event a
            // second time.
            eventAction.removeSource(source1);
            openEvent(value, source, true);
          } else if (result.getCode() == 3) {
            loading.setValue(true);
          } else {
            // Any code other than 1 or 3, including 2, shows the message, ends loading and
            // detaches the source.
            errorMessage.setValue(new com.evlarix.veri.viewmodel.Event<>(result.getMessage()));
            loading.setValue(false);
            eventAction.removeSource(source1);
          }
        }
      });
    } else if (event.accepted == 3) {
      removedFromEventPrompt.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
    } else {
      openEvent(event, source, false);
    }
  }

  public void setNetworkConnected(boolean connected) {
    // The flag is stored negated: passing true leaves offline false.
    feedState.offline = !connected;
    // The same FeedState object is set again so that observers are told of the change.
    feedStateLiveData.setValue(feedState);
  }

  public void reloadFeed() {
    homeRepository.getEvents();
  }

  public void dismissPopup(SharedPreferences sharedPref) {
    // Only the preference is written, and apply writes it asynchronously. popupVisible is not
    // changed here, so the hidden state takes effect at the next checkPopupPreference.
    sharedPref.edit()
        .putBoolean("veri_regular_popup_is_show", false)
        .apply();
  }

  public void cancelPhotoPrompt(Event event) {
    Analytics
        .trackWithInfo(new Builder().setEventName("Upload Prompt Interaction")
            .addProperty("action", "cancel")
            .addProperty("actionSource", "end event prompt").build(), event);
  }

  /**
   * Builds a new MediatorLiveData on each call that follows getHostedEvent. Code 1 delivers the
   * event and code 2 the error message; both end loading and detach the source. Code 3 turns
   * loading on, and any other code is ignored; both leave the source attached for the next value.
   */
  public LiveData<com.evlarix.veri.viewmodel.Event<Event>> observeEventDetail(Event t) {
    LiveData<TaggedValue<Event>> source = homeRepository.getHostedEvent(t.id);
    final MediatorLiveData<com.evlarix.veri.viewmodel.Event<Event>> result = new MediatorLiveData<>();
    result.addSource(source, new Observer<TaggedValue<Event>>() {
      public void handleResult(TaggedValue<Event> value) {
        switch (value.getCode()) {
          case 1:
            result.setValue(new com.evlarix.veri.viewmodel.Event<>(value.getValue()));
            loading.setValue(false);
            break;
          case 2:
            loading.setValue(false);
            errorMessage.setValue(new com.evlarix.veri.viewmodel.Event<>(value.getMessage()));
            break;
          case 3:
            loading.setValue(true);
            return;
          default:
            return;
        }
        result.removeSource(source);
      }

      @Override
      public void onChanged(TaggedValue<Event> value) {
        handleResult(value);
      }
    });
    return result;
  }

  public void showNotifications() {
    // Observers get true here and need hideNotifications to emit false; the notification count is
    // also reset to 0.
    notificationsVisible.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
    homeRepository.clearNotificationCount();
  }

  public void removeEvent(Event event) {
    // Local share sessions are deleted before the ignore request is sent; the LiveData returned by
    // ignoreInvite is not observed here.
    uploader.deleteShareSessions(event.id);
    homeRepository.ignoreInvite(event.id);
  }

  public void hideNotifications() {
    notificationsVisible.setValue(new com.evlarix.veri.viewmodel.Event<>(false));
  }

  /**
   * This and onCreateFromFloatingButton differ only in the tracked actionSource; both then emit
   * host info.
   */
  public void onCreateFromBlankCard() {
    Analytics.track(new Builder().setEventName("Create Event Interaction")
        .setAction("create event initiated")
        .setActionSource("blank feed card").build());
    loadHostInfo();
  }

  public void onCreateFromFloatingButton() {
    Analytics.track(new Builder().setEventName("Create Event Interaction")
        .setAction("create event initiated")
        .setActionSource("floating add button").build());
    loadHostInfo();
  }

  public void onSettingsOpened() {
    Analytics.track(new Builder().setEventName("Settings Interaction").setAction("open (settings)").build());
  }

  /**
   * Assigned once in the constructor from the mapped repository count.
   */
  private final LiveData<Integer> notificationCount;

  public LiveData<Integer> getNotificationCount() {
    return notificationCount;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<HostInfo>> getHostInfo() {
    return hostInfo;
  }

  public LiveData<List<ListItem>> getFeedItems() {
    return eventItems;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getNotificationsVisible() {
    return notificationsVisible;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getErrorMessage() {
    return errorMessage;
  }

  public LiveData<com.evlarix.veri.viewmodel.Event<EventAction>> getEventAction() {
    return eventAction;
  }

  public MutableLiveData<FeedState> getFeedState() {
    return feedStateLiveData;
  }

  public MutableLiveData<Boolean> getLoading() {
    return loading;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getRemovedFromEventPrompt() {
    return removedFromEventPrompt;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<Event>> getEventDetail() {
    return eventDetail;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<EventInfo>> getPhotoUploadPrompt() {
    return photoUploadPrompt;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<List<Event>>> getFeedEvents() {
    return feedEvents;
  }

  public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getTermsPrompt() {
    return termsPrompt;
  }

  // tracking
  private void openEvent(Event event, String source, boolean accept) {
    // Tracks the open, then emits one EventAction. fromInvite is true only when this runs after a
    // successful accept in onEventSelected.
    Analytics
        .trackWithInfo(new Builder().setEventName("Event Interaction")
            .addProperty("action", "open")
            .addProperty("actionSource", source).build(), event);
    EventAction action = new EventAction();
    action.event = event;
    action.source = source;
    action.fromInvite = accept;
    eventAction.setValue(new com.evlarix.veri.viewmodel.Event<>(action));
  }

}
