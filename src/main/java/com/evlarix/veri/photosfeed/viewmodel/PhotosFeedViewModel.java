/*
 * Drives the photo feed screen for one event: whether this device shares uploads for it, whether a
 * wifi-only prompt is needed, and which guests filter the feed. The constructor connects
 * PhotosFeedState's filter callback to trackSelection and computes the sharing state. It then
 * requests the event's invites and passes the guests to setItems with the current user's id.
 * Upload clicks, network changes and refreshes recompute canUpload and showUploadPrompt from
 * uploadActive, the upload database and the account. Requests the view must act on are sent
 * through dialogRequests as FeedAction values.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.PlatformUtils;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.InvitesAndGuestsResponse;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.NotificationSettings;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Guest;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotosFeedViewModel extends ViewModel {
    final String tag = "PhotosFeedViewModel";

    // dependencies
    AppComponents session;
    PhotoUploadDatabase uploadManager;
    PlatformUtils permissions;

    FeedRepository feedRepository;
    Event event;
    int deepestVisiblePosition;

    // shared state
    public List<Asset> photos = new ArrayList<>();
    /**
     * Starts empty and is handed to setItems, which copies its entries into the state's own
     * selection.
     */
    Map<Long, Guest> selectedGuestsById;
    PhotosFeedState feedState;

    // top level ui state
    public boolean uploadActive;
    private MutableLiveData<Boolean> canUpload = new MutableLiveData<>();
    private MutableLiveData<Boolean> showUploadPrompt = new MutableLiveData<>();
    private MutableLiveData<Boolean> networkConnected = new MutableLiveData<>();
    /**
     * Written out in full because the imported Event is the event model; this one wraps each
     * FeedAction sent to the view.
     */
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<FeedAction>> dialogRequests = new MutableLiveData<>();
    private MutableLiveData<Object> refreshTrigger = new MutableLiveData<>();
    /**
     * Comma-joined ids of the last applied filter; selectedCountLive holds how many there are.
     */
    private MutableLiveData<String> selectedIdsText = new MutableLiveData<>();
    private MutableLiveData<Integer> selectedCountLive = new MutableLiveData<>();

    public PhotosFeedViewModel(AppComponents app, PhotoUploadDatabase uploadRepo, PlatformUtils permissions, Event event) {
        this.session = app;
        this.uploadManager = uploadRepo;
        this.permissions = permissions;
        this.event = event;

        this.selectedGuestsById = new HashMap<>();
        this.feedState = new PhotosFeedState();
        // Each apply or clear of the filter in feedState reaches trackSelection with the selected
        // ids.
        this.feedState.setFilterListener(memberIds -> {
            trackSelection(event, memberIds);
        });

        this.feedRepository = new FeedRepository(app.getDataRepo());

        // Runs before the invites request so canUpload and showUploadPrompt have values from the
        // start.
        refreshPermissionState();

        // On success the guests are sorted into feedState using the logged-in account's id, so an
        // account must exist; an error leaves the list unset.
        app.getDataRepo().getInvites(this.event.id, true, new Callback<InvitesAndGuestsResponse>() {
            @Override
            public void onSuccess(InvitesAndGuestsResponse data, Object... passThroughData) {
                feedState.setItems(data, app.getUserRepo().getAccount().id, selectedGuestsById);
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    /**
     * Joins ids in the set's iteration order, so {3, 7} gives "3,7"; with no ids no text is
     * produced.
     */
    private String joinIds(Set<Long> memberIds) {
        String text = "";
        int idx = 0;

        for (long id : memberIds) {
            text += (idx == 0 ? "" : ",") + id;
            idx++;
        }

        return text;
    }

    /**
     * Count and id text are updated on every apply, including the empty one from clearFilter, but
     * analytics are sent only when at least one guest is selected.
     */
    private void trackSelection(Event event, Set memberIds) {
        selectedCountLive.setValue(memberIds.size());
        selectedIdsText.setValue(joinIds(memberIds));

        if (!memberIds.isEmpty()) {
            Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                            .setEventName("Event Interaction")
                            .addProperty("action", "sort/filter")
                            .addProperty("actionSource", "event view")
                            .build(),
                    event);
        }
    }

    /**
     * True only when all four hold: not on wifi, an account exists, the account is wifi-only, and
     * uploads are active; the null check comes first, so a missing account gives false.
     */
    private boolean isUploadPromptNeeded() {
        return !permissions.isWifiConnected() && session.getUserRepo().getAccount() != null && session.getUserRepo().getAccount().wifiOnly && uploadActive;
    }
    private void refreshPermissionState() {
        // Active sharing needs both a live share session for this event and storage permission; it
        // is set before the prompt check below, which reads it.
        uploadActive = uploadManager.hasActiveShareSession(event.id) && permissions.hasStoragePermission();
        // An upcoming event with a share session counts as uploadable even though sharing is not
        // active yet.
        final boolean showCanUpload = uploadActive || (AppUtils.isUpcoming(event) && uploadManager.hasShareSession(event));
        canUpload.setValue(showCanUpload);
        showUploadPrompt.setValue(isUploadPromptNeeded());
    }

    public void setDeepestVisiblePosition(int position) {
        deepestVisiblePosition = position;
    }

    public MutableLiveData<Boolean> getShowUploadPrompt() {
        return showUploadPrompt;
    }

    public MutableLiveData<String> getSelectedIdsText() {
        return selectedIdsText;
    }

    public MutableLiveData<Integer> getSelectedCount() {
        return selectedCountLive;
    }

    public PhotosFeedState getFeedState() {
        return feedState;
    }

    /**************** ui events  ****************/

    // user forced upload: turn off wifi-only, start the uploader and tell the server
    public void disableWifiOnly() {
        // The account is changed and saved locally first, so the prompt check right after sees
        // wifiOnly false and hides the prompt.
        AppSettings userRepo = session.getUserRepo();
        userRepo.getAccount().wifiOnly = false;
        userRepo.saveAccount(userRepo.getAccount());

        showUploadPrompt.setValue(isUploadPromptNeeded());

        VeriLog.logInfo(tag, "starting uploader b/c user forced upload via dialog");
        dialogRequests.setValue(new com.evlarix.veri.viewmodel.Event<FeedAction>(FeedAction.START_UPLOADER));

        // now update the server
        NotificationSettings settings = new NotificationSettings();
        settings.notifyOnUpload = userRepo.getAccount().notifyOnUpload;
        settings.wifiOnly = userRepo.getAccount().wifiOnly;

        session.getDataRepo().updateUserSettings(settings, new Callback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile data, Object... passThroughData) {
                VeriLog.logInfo(tag, "successfully notified server that user wants wifi_only=off");
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    public void clearFilter() {
        feedState.clearFilter();
    }

    // toggles sharing for a live or upcoming event
    public void onUploadClicked() {
        // A live event turns active sharing on, or asks for storage permission or confirmation; an
        // upcoming event adds or removes a scheduled share session. Any other event only gets the
        // flags recomputed.
        if (AppUtils.isLive(event)) {
            if (!uploadActive) {
                if (permissions.hasStoragePermission()) {
                    uploadActive = true;
                    // Sharing runs from now until the event ends; endTime is multiplied by 1000 as
                    // a long, so an endTime of 1700 gives 1700000.
                    uploadManager.startSharing(event.id, System.currentTimeMillis(), event.endTime * 1000L);
                    permissions.startAutoSharing();
                } else {
                    // Without permission nothing starts; the view is asked to request it and
                    // uploadActive stays false.
                    dialogRequests.setValue(new com.evlarix.veri.viewmodel.Event<FeedAction>(FeedAction.REQUEST_READ_PERMISSIONS));
                }
            } else {
                // Active sharing is not stopped here; the view is asked to show a dialog instead.
                dialogRequests.setValue(new com.evlarix.veri.viewmodel.Event<FeedAction>(FeedAction.SHOW_TURN_SHARING_OFF_DIALOG));
            }
        } else if (AppUtils.isUpcoming(event)) {
            if (uploadManager.hasShareSession(event)) {
                // For upcoming events uploadActive is left unchanged; only the share session is
                // added or removed.
                uploadManager.deleteShareSessions(event.id);
            } else {
                uploadManager.startSharing(event.id, event.startTime * 1000L, event.endTime * 1000L);
            }
        }

        // The same rule as in refreshPermissionState, applied after the change above.
        final boolean showCanUpload = uploadActive || (AppUtils.isUpcoming(event) && uploadManager.hasShareSession(event));
        canUpload.setValue(showCanUpload);
        showUploadPrompt.setValue(isUploadPromptNeeded());
    }

    // stops sharing for this event
    public void disableUpload() {
        // uploadActive is cleared before the prompt check, so the prompt is hidden once sharing
        // stops.
        uploadManager.stopSharing(event.id);
        uploadActive = false;
        canUpload.setValue(false);
        showUploadPrompt.setValue(isUploadPromptNeeded());
        permissions.startAutoSharing();
    }

    /************** live data *****************/

    public LiveData<Boolean> getCanUpload() {
        return canUpload;
    }

    // update networkConnected from the current network state
    public void updateNetworkState() {
        // Follows the general network state, not wifi alone.
        networkConnected.setValue(permissions.isNetworkConnected());
        // The prompt depends on wifi, so it is recomputed on every network change.
        showUploadPrompt.setValue(isUploadPromptNeeded());
    }

    // re-checks the share session and storage permission
    public void refresh() {
        refreshPermissionState();
    }

    public MutableLiveData<Boolean> getNetworkConnected() {
        return networkConnected;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<FeedAction>> getDialogRequests() {
        return dialogRequests;
    }

    /**
     * Requests the view acts on when they arrive through dialogRequests.
     */
    public enum FeedAction {
        REQUEST_READ_PERMISSIONS,
        REQUEST_WRITE_PERMISSIONS,
        SHOW_TURN_SHARING_OFF_DIALOG,
        SHOW_WIFI_ON_DIALOG,
        START_UPLOADER
    }
}
