/*
 * Chooses the first screen shown when the app opens, through a StartupNavigator. It uses the
 * account, saved attribution and background time in AppSettings, and the event list cached by
 * loadEvents. handleLaunch gives a forced restart priority, then a deep link (any non-null host),
 * then a plain open. Deep links are matched on scheme, host and path prefix, and most end in a
 * navigator call, a restart or a resume. A restart re-routes from scratch: sign-in without an
 * account, otherwise a live event, a recently ended event awaiting manual upload, or home. The
 * events field is null until loadEvents' callback runs, so routes that walk it must come after
 * that.
 */
package com.evlarix.veri;

import android.util.Log;

import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.TokenRequest;
import com.evlarix.veri.api.model.UserContact;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Attribution;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.upload.PhotoScanner;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.evlarix.veri.upload.UploadRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupController {

    final String scheme = "veri";
    final String sessionHost = "session";
    final String userHost = "user";
    final String eventsHost = "events";
    final String tag = "StartupController";

    StartupNavigator navigator;
    ApiService api;
    AppSettings settings;
    PhotoUploadDatabase uploadStore;
    PhotoScanner photoScanner;
    /**
     * Set only by loadEvents' callback and replaced whole on each call; it stays null until then.
     */
    List<Event> events;

    public StartupController(StartupNavigator navigator, ApiService api, AppSettings settings, PhotoUploadDatabase uploadStore, PhotoScanner photoScanner) {
        this.navigator = navigator;
        this.api = api;
        this.settings = settings;
        this.uploadStore = uploadStore;
        this.photoScanner = photoScanner;
    }

    /**
     * Runs callback once on each shown path: straight away when no referrer is saved, otherwise
     * after submitEmails answers. The referrer is cleared on both success and error, so a failed
     * submit is not retried on a later launch.
     */
    private void sendAttribution(final Callback callback) {

        // if an existing user followed an invitation via the /app link, send the attribution info.
        final Attribution attributionInfo = settings.getReferrer();
        if (attributionInfo != null) {

            // The contact names the invite's event by its id and hash, with the invited email as
            // the only address.
            UserContact contact = new UserContact();
            contact.id = attributionInfo.eventId;
            contact.hash = attributionInfo.eventHash;

            List<String> emails = new ArrayList<>();
            if (attributionInfo.email != null) {
                emails.add(attributionInfo.email);
            }

            // remove dupes
            Map <String, Object> uniques = new HashMap<>();
            for (String item : emails) {
                uniques.put(item.toLowerCase(),null);
            }

            contact.emails = new ArrayList<>();
            contact.emails.addAll(new ArrayList<>(uniques.keySet()));

            api.submitEmails(contact, new com.evlarix.veri.api.Callback<Void>() {
                @Override
                public void onError(String message) {
                    LogUtil.logError(tag, "error sending attribution, " + message);
                    settings.setReferrer(null);
                    callback.onResult();
                }

                @Override
                public void onSuccess(Void data, Object... params) {
                    LogUtil.logInfo(tag, "successfully uploaded attribution info for existing account, clearing locally");
                    settings.setReferrer(null);
                    callback.onResult();

                }
            });

        }
        else {
            LogUtil.logInfo(tag, "no attribution found, proceeding to start app");
            callback.onResult();
        }

    }

    /**
     * Branches are tried in order and the first match wins. scheme is read on every path through
     * the chain, so it must not be null. Every path, matched or not, ends in one Open App
     * analytics event.
     */
    private void handleDeepLink(String host, String scheme, final String path, final String lastPathSegment)
    {

        // Stays "(undefined)" for links that fall through to resume. It also stays "(undefined)"
        // for user-host links whose path neither ends in /verified nor starts with /delete, and
        // these open no screen.
        String eventType = "(undefined)";

        // custom scheme links
        if (host.equalsIgnoreCase(eventsHost) && scheme.equalsIgnoreCase(this.scheme) && path.startsWith("/show")) {
            restart();
            eventType = "knot link";
        }
        else if (host.equalsIgnoreCase(sessionHost) && scheme.equalsIgnoreCase(this.scheme)) {

            TokenRequest request = new TokenRequest();
            request.token = lastPathSegment;
            api.validateSessionToken(request, new com.evlarix.veri.api.Callback<UserProfile>() {
                @Override
                public void onError(String message) {
                    navigator.showSignIn(true);
                }

                @Override
                public void onSuccess(UserProfile profile, Object... params) {
                    // The token saved with the account is the first extra callback argument, not
                    // the token taken from the link.
                    String sessionToken = (String)params[0];
                    settings.setAccountFromLogin(profile, sessionToken, false);
                    // Attribution from an earlier invite link is submitted under the newly
                    // signed-in account before home is shown.
                    sendAttribution(new Callback() {
                        @Override
                        public void onResult(Object... params) {
                            navigator.showHome();
                        }
                    });
                }
            });
            eventType = "signin link";
        }
        else if (host.equalsIgnoreCase(userHost) && scheme.equalsIgnoreCase(this.scheme)) {
            // Matched by suffix, unlike the prefix checks elsewhere, so any user-host path ending
            // in /verified counts.
            if (path.endsWith("/verified")) {
                // restoreAccount runs before getAccount is read, and the flag is saved before the
                // restart. With no account, the verified screen is still shown and the restart
                // still happens.
                settings.restoreAccount();
                navigator.showVerified();
                if (settings.getAccount() != null) {
                    settings.getAccount().verified = true;
                    settings.saveAccount(settings.getAccount());
                }
                restart();
                eventType = "verify link";
            }
            else if (path.startsWith("/delete")) {

                navigator.confirmAccountDeletion(new Callback() {
                    @Override
                    public void onResult(Object... params) {
                        LogUtil.logInfo(tag, "delete with code");
                        api.confirmAccountDeletion(lastPathSegment, new com.evlarix.veri.api.Callback<Void>() {
                            @Override
                            public void onError(String message) {
                                navigator.showDeleteError();
                                restart();
                            }

                            @Override
                            public void onSuccess(Void data, Object... params) {
                                navigator.showAccountDeleted();
                            }
                        });

                    }
                }, new Callback() {
                    @Override
                    public void onResult(Object... params) {
                        restart();
                    }
                });
                eventType = "delete link";
            }
        }
        // web links
        else if (settings.getAccount() != null && scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("links.example") && path.startsWith("/uri/")) {

            Event event = null;
            // Needs events loaded. The first event with accepted == 1 whose guestToken equals the
            // last segment is opened; no match restarts the route.
            for (Event e : events) {
                if (e.guestToken.equals(lastPathSegment) && e.accepted == 1) {
                    event = e;
                    break;
                }
            }
            if (event != null) {
                navigator.showEvent(event, true);
            }
            else {
                restart();
            }
            eventType = "event link";
        }
        else if (settings.getAccount() != null && scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("links.example") && path.startsWith("/set/")) {
            Long eventId = null;
            try {
                // For example, "/set/17" fetches event 17 and opens its settings, while "/set/abc"
                // fails to parse, is logged and restarts. A failed fetch also restarts.
                eventId = Long.valueOf(lastPathSegment);
            }
            catch (NumberFormatException e) {
                LogUtil.logError(tag, "invalid event id in settings link: " + lastPathSegment);
            }

            if (eventId == null) {
                restart();
            }
            else {
                api.getEvent(eventId, new com.evlarix.veri.api.Callback<Event>() {
                    @Override
                    public void onError(String message) {
                        restart();
                    }

                    @Override
                    public void onSuccess(Event event, Object... params) {
                        navigator.showEventSettings(event);
                    }
                });
            }
            eventType = "settings link";
        }
        // app link = just get to the app
        else if (scheme.equalsIgnoreCase("http") && host.equalsIgnoreCase("links.example") && path.startsWith("/app/")) {
            // Unlike the other web links, /app/ works without an account. Attribution is sent only
            // when there is one, and both cases end in a restart.
            if (settings.getAccount() != null) {
                LogUtil.logInfo(tag, "found /app link, sending attribution and then opening app to events feed");
                sendAttribution(new Callback() {
                    @Override
                    public void onResult(Object... params) {
                        Log.i(tag,"restarting app");
                        restart();
                    }
                });

            }
            else {
                LogUtil.logInfo(tag, "found /app link, no account so start onboarding");
                restart();
            }
            eventType = "invite link";
        }
        else {
            LogUtil.logInfo(tag, "deep link isn't specifically handled, resuming app");
            // Unrecognized links keep the user where they were when allowed, instead of re-routing
            // like the branches above.
            resume();
        }

        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Open App")
                .addProperty("source", "deep link")
                .addProperty("linkType", eventType)
                .build());
    }

    /**
     * Compares now with the saved background time in milliseconds against a five-minute limit. If
     * backgrounded at t, a launch at t + 299,999 ms resumes and one at t + 300,000 ms does not. A
     * saved time later than now gives a negative difference and also resumes.
     */
    private boolean isRecentlyBackgrounded() {
        long lastOpenTime = settings.getBackgroundTime();

        long currentTime = System.currentTimeMillis();
        long difference = currentTime - lastOpenTime;
        // five minutes
        if (difference < 300000L) {
            LogUtil.logInfo(tag, "resuming allowed, within background threshold time");
            return true;
        }
        else {
            LogUtil.logInfo(tag, "resume denied, it's been too long since last background time");
            return false;
        }
    }

    /**
     * Navigation is reset before any screen is chosen. Without an account, sign-in opens with
     * forceStrongAuth set to false.
     */
    private void routeOnLaunch() {
        navigator.resetNavigation();
        if (settings.getAccount() == null) {
            LogUtil.logInfo(tag,"no account on restart, going to onboarding");
            navigator.showSignIn(false);
        }
        else {
            openCurrentEventOrFeed();
        }

    }

    private void restart() {
        routeOnLaunch();
    }

    /**
     * hasScreenToResume is checked first, so the background-time check and its log run only when
     * there is a screen. Failing either check falls back to a full route.
     */
    private void resume() {
        if (navigator.hasScreenToResume() && isRecentlyBackgrounded()) {
            LogUtil.logInfo(tag,"resuming previous activity");
            navigator.resumePreviousScreen();
        }
        else {
            routeOnLaunch();
        }

    }

    /**
     * opens a valid event if there's one happening now. otherwise the events list.
     */
    private void openCurrentEventOrFeed() {

        // find valid active event
        Event validCurrentEvent = null;
        // Needs events loaded. Among live events with accepted == 1, the earliest startTime wins.
        // The strict comparison keeps the earlier one in list order on a tie, so starts of 100, 50
        // and 50 pick the first 50.
        for (Event e : events) {
            if (AppUtils.isLive(e) && e.accepted == 1) {
                // use earliest start time if there are more than one.
                if (validCurrentEvent == null || e.startTime < validCurrentEvent.startTime) {
                    validCurrentEvent = e;
                }
            }
        }

        if (validCurrentEvent != null) {
            LogUtil.logInfo(tag, "found valid current event, going to photos feed. (event_id: " + validCurrentEvent.id + ")");
            Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                    .setEventName("Event Interaction")
                    .addProperty("action", "open")
                    .addProperty("actionSource", "live event")
                    .build(), validCurrentEvent);
            navigator.showEvent(validCurrentEvent, true);
        }
        else {
            LogUtil.logInfo(tag, "no current events, going to event feed");

            // check if an event last week needs photos to be uploaded manually
            long uploadEventId = findEventToUpload(events);
            // findEventToUpload returns -1 when there is no candidate, so only a positive id opens
            // an event.
            if (uploadEventId > 0) {
                navigator.showEventById(uploadEventId);
            }
            else {
                navigator.showHome();
            }

        }




    }

    /**
     * Event times are in seconds and are scaled by 1000 to milliseconds. A candidate has ended,
     * has no upload dialog marked shown, ended less than seven days ago, has no completed uploads
     * in uploadStore and has media in its time window. The candidate with the latest endTime is
     * returned and marked shown; the others stay unmarked and can be chosen on a later launch.
     */
    public long findEventToUpload(List<Event> events) {
        Log.i(tag,"finding events to manual upload");
        long eventId = -1l;
        List<Event> eventsToUpload = new ArrayList<>();
        for (Event event : events) {
            if (AppUtils.hasEnded(event) && !settings.isUploadingDialogShown(event.id)) {
                Log.i(tag,"found event with id: "+event.id);

                // if event is within the past week
                long weekInMs = 1000l * 60 * 60 * 24 * 7;
                // weekInMs is 604,800,000. For example, endTime 1,000,000 s is 1,000,000,000 ms,
                // so that event qualifies until the clock reaches 1,604,800,000 ms.
                if (System.currentTimeMillis() - event.endTime * 1000l < weekInMs) {
                    Log.i(tag,"over within last 7 days");
                    long uploadCount = uploadStore.countCompletedEvents(event.id);
                    if (uploadCount == 0) {
                        Log.i(tag,"upload count is 0");
                        List<UploadRecord> mediaItems = null;
                        try {
                             mediaItems = photoScanner.getAllMedia(event.startTime * 1000l, event.endTime * 1000l, true);
                        }
                        catch (Exception e) {
                            LogUtil.logError(tag, "exception getting mediot over time period: "+e);
                            // A scan failure skips the event without marking it, so it is checked
                            // again on the next call.
                            continue;
                        }

                        if (mediaItems != null && mediaItems.size() > 0) {
                            Log.i(tag,"adding candidate");
                            eventsToUpload.add(event);
                        }
                        else {
                            // An event with no media in its window is marked shown, so later calls
                            // skip it without scanning again.
                            settings.setUploadingDialogShown(event.id);
                        }
                    }
                }

            }
        }

        if (!eventsToUpload.isEmpty()) {
            Event eventToUpload = eventsToUpload.get(0);
            for (Event e : eventsToUpload) {
                // Only a strictly later endTime replaces the pick, so on a tie the earliest
                // candidate in list order is kept.
                if (e.endTime > eventToUpload.endTime) {
                    eventToUpload = e;
                }
            }
            eventId = eventToUpload.id;
            // Marking the chosen event makes the isUploadingDialogShown check above skip it from
            // now on.
            settings.setUploadingDialogShown(eventToUpload.id);
        }
        Log.i(tag,"found event id: "+eventId);

        return eventId;
    }

    public void loadEvents() {
        // Each call replaces the cached list and then shows the event feed; routes that walk
        // events depend on this callback having run.
        EventsRepository.getInstance().queryEvents(new EventListCallback() {
            @Override
            public void onEventsLoaded(List<Event> events) {
                StartupController.this.events = events;
                navigator.showEventFeed();
            }
        });
    }

    public void handleLaunch(final String host, final String scheme, final String path, final String lastPathSegment, boolean shouldForceRestart, boolean isFromPush) {

        Log.i(tag, "route-> host: " + host + ", scheme: " + scheme + ", path: " + path + ", last Path seg: " + lastPathSegment);

        // A forced restart wins over any link. Otherwise any non-null host is treated as a deep
        // link, whatever its scheme.
        if (shouldForceRestart) {
            LogUtil.logInfo(tag,"forcing app onClose");
            restart();
        }
        // deep link
        else if (host != null) {
            LogUtil.logInfo(tag,"app opened with deep link");
            handleDeepLink(host, scheme, path, lastPathSegment);
        }
        // no deep link
        else {
            LogUtil.logInfo(tag,"app opened without deep link");
            Analytics.track(isFromPush ? new AnalyticsEvent.Builder().setEventName("Open App").addProperty("source", "push notification").build() : new AnalyticsEvent.Builder().setEventName("Open App").addProperty("source", "from background").build());

            // Without an account, resume runs at once. With one, attribution is submitted first
            // and resume runs from its callback.
            if (settings.getAccount() == null) {
                LogUtil.logInfo(tag,"no account, resuming app");
                resume();
            }
            // send attribution info if it was recorded previously by invite link
            else {
                LogUtil.logInfo(tag,"found account, sending attribution if found");
                sendAttribution(new Callback() {
                    @Override
                    public void onResult(Object... params) {
                        resume();
                    }
                });
            }
        }
    }

    /**
     * Screen operations the controller calls. hasScreenToResume is the only one whose answer feeds
     * back into routing.
     */
    public interface StartupNavigator {
        void showSignIn(boolean forceStrongAuth);

        void showEventFeed();

        void resetNavigation();

        void resumePreviousScreen();

        void showVerified();

        void showAccountDeleted();

        void showDeleteError();

        /**
         * The controller passes one callback to run on confirm and one to run on cancel.
         */
        void confirmAccountDeletion(Callback onConfirmCallback, Callback onCancelCallback);

        void showEventById(long eventId);

        void showEvent(Event event, boolean showSplash);

        void showEventSettings(Event event);

        boolean hasScreenToResume();

        void showHome();
    }

    /**
     * Parses a collection of invite link attributes and saves them.
     */
    public void recordAttribution(Map<String, String> attributionMap) {
        // event_id is required: a missing key makes Long.valueOf receive null and throw, and a
        // non-numeric value throws too, and either way the saved referrer is cleared. Other keys
        // are copied only when present, so {event_id=12, email=x} saves event 12 with that email.
        try {
            Attribution attribution = new Attribution();
            attribution.eventId = Long.valueOf(attributionMap.get("event_id"));
            if (attributionMap.containsKey("event_type")) {
                attribution.eventType = attributionMap.get("event_type");
            }
            if (attributionMap.containsKey("host_first_name")) {
                attribution.hostFirstName = attributionMap.get("host_first_name");
            }
            if (attributionMap.containsKey("cohost_first_name")) {
                attribution.cohostFirstName = attributionMap.get("cohost_first_name");
            }
            if (attributionMap.containsKey("email")) {
                attribution.email = attributionMap.get("email");
            }
            if (attributionMap.containsKey("event_name")) {
                attribution.eventName = attributionMap.get("event_name");
            }

            LogUtil.logInfo("Acme", "found attribution from /app link, recording: " + attribution);
            settings.setReferrer(attribution);
        }
        catch (Exception e) {
            LogUtil.logError(tag, "exception parsing attribution: "+e);
            settings.setReferrer(null);
        }
    }
}
