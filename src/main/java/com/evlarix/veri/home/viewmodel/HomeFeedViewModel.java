/*
 * Drives the home screen. It turns the repository's events list into a sorted feed of typed items
 * and exposes UI signals wrapped in the view-model Event class: errors, dialog, paywall, selected
 * event, upload request and terms prompt. It also turns card taps into invite acceptance, the
 * paywall or an open action. Feed updates run from the repository through ChangedListObserver into
 * sortEvents, buildFeed and feedItems, with the last steps on a worker thread. Accept and
 * event-info requests return LiveData for one request each; these are attached to a
 * MediatorLiveData and removed after success or error. The notification count is mapped once, in
 * the constructor, from the repository's shared LiveData.
 */
package com.evlarix.veri.home.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.Utils;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.home.repository.HomeActivityRepository;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.photosfeed.viewmodel.MediaItem;
import com.evlarix.veri.result.Resource;
import com.evlarix.veri.upload.UploadDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeFeedViewModel extends ViewModel {

    /**
     * One instance is changed in place and set again on feedStateLiveData after each change.
     */
    public class FeedState {

        public boolean hasHostTools;
        public boolean showPastEvents;
    }

    public class UserInfo {

        public String avatarUrl;
        public String name;
    }

    public class EventAction {

        public Event event;
        public String source;
        public boolean isAccept;
    }

    /**
     * viewType 0 carries an EventItem. viewType 1 has no payload and is added when no event passes
     * isEventNotEnded. viewType 2 carries the Past Events HeaderItem.
     */
    public class FeedItem {

        public int viewType;
        public Object payload;
    }

    public class EventItem {

        public Event event;
        public String coverUrl;
        public String subtitle;
        public String actionLabel;
        public String timezone;
        public String timeRange;
        public boolean isOpen;
        public boolean isClosed;
        public int colorRes;
        public boolean highlighted;
    }

    public class HeaderItem {

        public String title;
    }

    final String tag = "HomeFeedViewModel";

    private HomeActivityRepository repository;

    ServiceLocator appComponent;
    UploadDatabase uploadRepository;
    FeedState feedState;
    /**
     * Fed by the repository's events LiveData through ChangedListObserver. As a MediatorLiveData,
     * it only observes that source while it has an active observer.
     */
    final MediatorLiveData<List<FeedItem>> feedItems = new MediatorLiveData<>();

    // outputs, UI binds/observes
    private MutableLiveData<FeedState> feedStateLiveData = new MutableLiveData<>();
    MutableLiveData<Boolean> progressLiveData = new MutableLiveData<>();
    MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> errorLiveData = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> dialogVisibleLiveData = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<UserInfo>> userInfoLiveData = new MutableLiveData<>();
    private MediatorLiveData<com.evlarix.veri.viewmodel.Event<EventAction>> actionMediator = new MediatorLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> paywallLiveData = new MutableLiveData<>();
    /**
     * Written by EventObserver, which detaches its source after the first value.
     */
    MediatorLiveData<com.evlarix.veri.viewmodel.Event<Event>> selectedEventMediator = new MediatorLiveData<>();

    private MutableLiveData<com.evlarix.veri.viewmodel.Event<MediaItem>> uploadRequestLiveData = new MutableLiveData<>();

    /**
     * Holds either the full list from ChangedListObserver or a one-element list after an invite is
     * accepted.
     */
    MutableLiveData<com.evlarix.veri.viewmodel.Event<java.util.List<Event>>> eventListLiveData = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> tosRequiredLiveData = new MutableLiveData<>();
    /**
     * Any Resource whose code is not 1 maps to null, so loading and error both read as no count.
     */
    private final LiveData<Integer> notificationCountLiveData;

    public HomeFeedViewModel(ServiceLocator appComponent, UploadDatabase uploadRepository) {
        this.appComponent = appComponent;
        this.uploadRepository = uploadRepository;

        feedState = new FeedState();
        this.repository = new HomeActivityRepository(appComponent, uploadRepository);

        // getNotificationCount is called only once, so this map stays attached to the repository's
        // shared LiveData and later clearNotificationCount updates pass through it.
        notificationCountLiveData =
            Transformations.map(repository.getNotificationCount(), (Resource<Integer> resource) -> {
                if (resource.getCode() == 1) {
                    return resource.getData();
                }
                return null;
            });

        AccountData accountData = appComponent.getUserRepo().getAccountData();
        if (accountData != null) {
            // Host tools are offered only to accounts not marked verified. Without account data,
            // feedStateLiveData gets no value and the missing data is reported to Crashlytics
            // instead.
            feedState.hasHostTools = !accountData.verified;
                feedStateLiveData.setValue(feedState);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("account info is empty"));
        }

        feedItems.addSource(repository.getEvents(), new ChangedListObserver(this));

        // The terms prompt appears only for a logged-in user whose id has not accepted the terms.
        if (appComponent.getUserRepo().getAccountData() != null &&
            !appComponent.getUserRepo()
                .hasAcceptedTos(appComponent.getUserRepo().getAccountData().id)) {
            AppLogger.logInfo(tag, "user logged in but hasn't accepted new TOS, show");
            tosRequiredLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
        }

    }

    /**
     * Expects a sorted list with ended events grouped at the end, as sortEvents arranges them,
     * because the Past Events header goes at the first ended event. Example: [A upcoming, B ended,
     * C ended] gives [A, header, B, C]. If B and C are the only events, the result is [item 1,
     * header, B, C], because the extra item moves the header down one place. An empty list gives
     * only the viewType 1 item.
     */
    List<FeedItem> buildFeed(final List<Event> events) {
        List<FeedItem> feed = new ArrayList<>();
        int firstEndedIdx = -1, i = 0;

        boolean hasUpcoming = false;
        for (Event e : events) {
            // if we have at least one upcoming event, don't show the FTUUX prompt
            if (Utils.isEventNotEnded(e)) {
                hasUpcoming = true;
            } else {
                // if we haven't hit the past events yet, mark the index
                if (firstEndedIdx == -1) {
                    firstEndedIdx = i;
                }
            }
            i++;
        }

        if (!hasUpcoming) {
            FeedItem item = new FeedItem();
            item.viewType = 1;
            feed.add(item);
        }

        for (Event e : events) {

            FeedItem feedItem = new FeedItem();
            feedItem.viewType = 0;
            EventItem eventItem = new EventItem();
            eventItem.event = e;

            eventItem.coverUrl = e.eventName;
            // isOpen and isClosed are always opposite and both come from e.isManager().
            eventItem.isOpen = !e.isManager();
            eventItem.isClosed = e.isManager();
            eventItem.timeRange = Utils.getEventImageUrl(e.eventId, e.updatedAt);
            // The card is highlighted only when the event is both ongoing and ending soon.
            if (Utils.isEventOngoing(e) && Utils.isEventEndingSoon(e)) {
                eventItem.highlighted = true;
            }

            String eventPhotoCtStr = "No photos yet";
            if (e.assetCount > 0) {
                eventPhotoCtStr = e.assetCount + " photos & videos";
            }

            eventItem.timezone = eventPhotoCtStr;
            eventItem.actionLabel = e.accepted == 1 ? "Open" : "Join";

            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(e.timeZone);
            // Whether the upload store is still sharing this event sets the colour and caption of
            // an accepted ongoing event below.
            boolean hasLocalAssets = repository.hasPendingUpload(e.eventId);

            // For future events, accepted 1 uses formatEventTime and any other value shows date
            // and time. Past events show the full range. Ongoing events that are not accepted show
            // when sharing began.
            if (Utils.isEventInFuture(e)) {
                eventItem.colorRes = R.color.text_standard_light;
                if (e.accepted == 1) {
                    final String time = Utils.formatEventTime(tz, e.startTime);
                    eventItem.subtitle = "Sharing starts " + time;
                } else {
                    final String date = Utils.formatDate(tz, e.startTime);
                    final String time = Utils.formatTimeOnly(tz, e.startTime);
                    eventItem.subtitle = date + " at " + time;
                }
            } else if (!Utils.isEventOngoing(e)) {
                eventItem.colorRes = R.color.text_standard_light;
                final String dateStr = Utils.formatDateRange(tz, e.startTime, e.endTime);
                eventItem.subtitle = dateStr;
            } else {
                if (e.accepted != 1) {
                    eventItem.colorRes = R.color.text_standard_light;
                    final String date = Utils.formatDate(tz, e.startTime);
                    final String time = Utils.formatTimeOnly(tz, e.startTime);
                    eventItem.subtitle = "Sharing started " + date + " at " + time;
                } else {
                    // An accepted ongoing event is green with the time remaining while the upload
                    // store is sharing it, and red with Sharing disabled otherwise.
                    eventItem.colorRes =
                        hasLocalAssets ? R.color.veri_green : R.color.sharing_disable_red;

                    final String caption;

                    if (hasLocalAssets) {
                        // endTime is multiplied by 1000 to match the millisecond clock from
                        // currentTimeMillis.
                        caption = "Sharing for " +
                            Utils.formatTimeSpan(System.currentTimeMillis(), e.endTime * 1000L);
                    } else {
                        caption = "Sharing disabled";
                    }

                    eventItem.subtitle = caption;
                }
            }

            feedItem.payload = eventItem;
            feed.add(feedItem);
        }

        if (firstEndedIdx > -1) {
            FeedItem headerItem = new FeedItem();
            headerItem.viewType = 2;
            HeaderItem pastEventsHeaderItem = new HeaderItem();
            pastEventsHeaderItem.title = "Past Events";
            headerItem.payload = pastEventsHeaderItem;

            // if we have an explicit header for the highlight, then
            // we must add 1 to the location to push past the standard header row.
            int idxOffset = hasUpcoming ? 0 : 1;

            feed.add(idxOffset != 1 ? firstEndedIdx : firstEndedIdx + idxOffset, headerItem);
        }


        return feed;
    }

    /**
     * Tracks the open and notifies the UI to open the event.
     */
    private void openEvent(Event event, String source, boolean isNewInvite) {
        // The open is sent to analytics before the EventAction goes out on actionMediator, which
        // the UI reads through getEventAction.
        TrackedEvent.Builder eventBuilder = new TrackedEvent.Builder();
        eventBuilder.setEventName("Event Interaction");
        eventBuilder.putProperty("action", "open");
        eventBuilder.putProperty("actionSource", source);
        Analytics2.trackEvent(eventBuilder.build(), event);

        EventAction action = new EventAction();
        action.event = event;
        action.source = source;
        // isAccept is true only when called after a successful invite acceptance.
        action.isAccept = isNewInvite;
        actionMediator.setValue(new com.evlarix.veri.viewmodel.Event<>(action));
    }

    /**
     * sort method for event feed. Events are first sorted by their respective startDate and then
     * ended events are pushed to the bottom of the feed. Upcoming events assume the top of the
     * feed.
     */
    List<Event> sortEvents(final List<Event> events) {
        // Sorts a copy, so the caller's list is not reordered. Example as (start, end): A(5,6) not
        // ended, B(3,4) ended, C(1,8) ended. Sorting by start gives C, B, A. Removing the ended
        // ones leaves A. Ended events sorted by end descending give C, B, so the result is A, C,
        // B.
        List <Event>sortedEvents = new ArrayList<>(events);

        //Sort events ascending
        Collections.sort(sortedEvents, new StartTimeComparator(this));

        List<Event> endedEvents = new ArrayList<>();

        for (Event e : sortedEvents) {
            if (Utils.hasEventEnded(e)) {
                endedEvents.add(e);
            }
        }

        // removeAll matches with equals, which leaves only the not-ended events, still in start
        // order.
        sortedEvents.removeAll(endedEvents);

        //Sort ended events descending
        Collections.sort(endedEvents, new EndTimeDescComparator(this));

        sortedEvents.addAll(endedEvents);

        return sortedEvents;
    }

    private void publishUserInfo() {
        UserInfo userInfo = new UserInfo();
        AccountData accountData = appComponent.getUserRepo().getAccountData();
        // User info is published only when account data exists; otherwise the create-event actions
        // publish nothing.
        if (accountData != null) {
            userInfo.name = accountData.name;
            userInfo.avatarUrl = accountData.email;
            userInfoLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(userInfo));
        }
    }

    public void loadSelectedEvent(final long eventId) {
        // Ids of 0 or below are ignored.
        if (eventId > 0) {
            // Each call attaches its own source, and EventObserver removes it after the first
            // value.
            final LiveData source = repository.getEvent(eventId);
            selectedEventMediator.addSource(source, new EventObserver(this, source));
        }
    }

    /**
     * Deletes the share sessions of the given event and ignores the event.
     *
     * @param event the event the host has dismissed.
     */
    public void dismissEvent(final Event event) {
        // Share sessions are deleted locally before the ignore request is sent. The LiveData
        // returned by ignoreEvent is not observed, so its outcome is not reported here.
        uploadRepository.deleteShareSessions(event.eventId);
        repository.ignoreEvent(event.eventId);
    }

    /**
     * Takes the action associated with this object
     */
    public void handleEventAction(final Event event, final String source) {
        // accepted 0 or 2 starts an accept request, 3 shows the paywall, and every other value
        // opens the event directly.
        switch (event.accepted) {
            case 0:
            case 2: {
                progressLiveData.setValue(true);
                final LiveData<Resource<Event>> liveData = repository.acceptInvite(event);

                // The request's LiveData is observed through actionMediator, so it only runs while
                // the UI observes getEventAction. It stays attached only while the code is 3.
                actionMediator.addSource(liveData, (result) -> {
                    // Case order does not matter in a switch. The default case catches every code
                    // other than 3 and 1, including error code 2.
                    switch (result.getCode()) {
                        case 3: {
                            progressLiveData.setValue(true);
                            break;
                        }
                        default: {
                            errorLiveData
                                .setValue(new com.evlarix.veri.viewmodel.Event<>(result.getMessage()));
                            progressLiveData.setValue(false);
                            actionMediator.removeSource(liveData);
                            break;
                        }
                        case 1: {
                            final Event e = result.getData();
                            final TrackedEvent.Builder eventBuilder = new TrackedEvent.Builder();
                            eventBuilder.setEventName("Event Interaction");
                            eventBuilder.putProperty("action", "accept invite");
                            eventBuilder.putProperty("actionSource", source);
                            Analytics2.trackEvent(eventBuilder.build(), e);

                            // The accepted event is published alone as a one-element list before
                            // the open action.
                            List<Event> eventList = new ArrayList();
                            eventList.add(e);
                            eventListLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(eventList));

                            progressLiveData.setValue(false);
                            actionMediator.removeSource(liveData);

                            openEvent(e, source, true);
                            break;
                        }
                    }
                });
                break;
            }
            case 3: {
                paywallLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
                break;
            }
            default: {
                openEvent(event, source, false);
                break;
            }
        }
    }

    public void updateFeedState(final boolean hidePastEvents) {
        // The flag is inverted: passing true hides past events by setting showPastEvents to false.
        feedState.showPastEvents = !hidePastEvents;
        feedStateLiveData.setValue(feedState);
    }

    public LiveData<com.evlarix.veri.viewmodel.Event<Event>> observeEventState(
        final Event baseEvent) {

        // Each call gets a new mediator. ResourceObserver removes the source after success or
        // error, so each returned LiveData carries at most one event.
        MediatorLiveData<com.evlarix.veri.viewmodel.Event<Event>> liveData = new MediatorLiveData();
        LiveData resource = repository.getEventInfo(baseEvent.eventId);

        liveData.addSource(resource, new ResourceObserver(this, liveData, resource));

        return liveData;
    }

    public void hideDialog() {
        dialogVisibleLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(false));
    }

    public void selectPhotosForEvent(final Event event) {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Upload Prompt Interaction");
        builder.putProperty("action", "select photos");
        builder.putProperty("actionSource", "end event prompt");
        Analytics2.trackEvent(builder.build(), event);

        // The upload request uses MediaItem fields to carry the event: start and end times
        // multiplied by 1000, the name as caption, the event id in fileSize, and the prompt source
        // in url.
        MediaItem item = new MediaItem();
        item.photoId = 1000L * event.startTime;
        item.createdAt = 1000L * event.endTime;
        item.shared = true;
        item.hidden = true;
        item.caption = event.eventName;
        item.fileSize = event.eventId;
        item.url = "end event prompt";
        uploadRequestLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(item));
    }

    public void refreshEvents() {
        // The returned LiveData is discarded; this call only triggers
        // EventsRepository.refreshEvents again.
        repository.getEvents();
    }

    public void cancelUploadPrompt(final Event event) {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Upload Prompt Interaction");
        builder.putProperty("action", "cancel");
        builder.putProperty("actionSource", "end event prompt");
        Analytics2.trackEvent(builder.build(), event);
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<UserInfo>> getUserInfo() {
        return userInfoLiveData;
    }

    public LiveData<List<FeedItem>> getFeedItems() {
        return feedItems;
    }

    public LiveData<Integer> getNotificationCount() {
        return notificationCountLiveData;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getDialogVisible() {
        return dialogVisibleLiveData;
    }

    public LiveData<com.evlarix.veri.viewmodel.Event<EventAction>> getEventAction() {
        return actionMediator;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getPaywallVisible() {
        return paywallLiveData;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Event>> getSelectedEvent() {
        return selectedEventMediator;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<Boolean>> getTosRequired() {
        return tosRequiredLiveData;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<MediaItem>> getUploadRequest() {
        return uploadRequestLiveData;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<List<Event>>> getEventList() {
        return eventListLiveData;
    }

    // -------- outputs (UI binds to this)
    public MutableLiveData<com.evlarix.veri.viewmodel.Event<String>> getErrorMessage() {
        return errorLiveData;
    }

    public MutableLiveData<FeedState> getFeedState() {
        return feedStateLiveData;
    }

    public MutableLiveData<Boolean> getProgressVisible() {
        return progressLiveData;
    }

    // ----- actions (UI calls into this)
    public void createEventFromFab() {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("create event initiated");
        builder.setActionSource("floating add button");
        Analytics2.track(builder.build());

        // Both create-event actions record their source in analytics and then publish user info.
        publishUserInfo();
    }

    public void createEventFromBlankCard() {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Create Event Interaction");
        builder.setAction("create event initiated");
        builder.setActionSource("blank feed card");
        Analytics2.track(builder.build());

        publishUserInfo();
    }

    public void acceptTos() {
        // Shows the dialog and clears the notification count. The count reads zero at once through
        // the mapped LiveData.
        dialogVisibleLiveData.setValue(new com.evlarix.veri.viewmodel.Event<>(true));
        repository.clearNotificationCount();
    }

    public void openSettings() {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Settings Interaction");
        builder.setAction("open (settings)");
        Analytics2.track(builder.build());
    }
}
