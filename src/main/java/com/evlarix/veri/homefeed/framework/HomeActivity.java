/*
 * Hosts the home screen: a list of event cards with a settings drawer on the left, a search drawer
 * on the right, and a notifications panel, splash overlay, banners and popups layered over the
 * feed. HomeFeedViewModel, built by the inner factory, holds the feed state. observeViewModel
 * subscribes handlers to its live data, and most of those handlers unwrap one-shot values with
 * getContentIfNotHandled and ignore a null result. Taps on cards and buttons call into the view
 * model instead of changing views directly, and the updated feed items come back through
 * EventListAdapter.setEvents. onResume registers the connectivity and push receivers and reloads
 * the feed, and onPause unregisters both, so the two receivers are active only while the activity
 * is in the foreground. onCreate also starts push-token registration and the do-not-sell tracking
 * check, and onStart runs the storage permission flow.
 */
package com.evlarix.veri.homefeed.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.PlatformUtils;
import com.evlarix.veri.PlatformUtilsImpl;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.FlagHolder;
import com.evlarix.veri.api.model.TokenHolder;
import com.evlarix.veri.createevent.CreateEventActivity;
import com.evlarix.veri.dialog.ChangeOfTermsDialog;
import com.evlarix.veri.dialog.ExtendAutoShareDialog;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.dialog.RegularPopupDialog;
import com.evlarix.veri.dialog.ShareToSingleEventDialog;
import com.evlarix.veri.eventsettings.EditEventActivity;
import com.evlarix.veri.homefeed.settings.HomeFeedViewModel;
import com.evlarix.veri.misc.ActionCallback;
import com.evlarix.veri.misc.PermissionUtil;
import com.evlarix.veri.misc.UploadBarView;
import com.evlarix.veri.model.BannerConfig;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.RegularPopupData;
import com.evlarix.veri.model.SessionState;
import com.evlarix.veri.photosfeed.ImagePickerActivity;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.evlarix.veri.photosfeed.viewmodel.EventInfo;
import com.evlarix.veri.push.PushRegistrar;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseUserActivity implements AbsListView.OnScrollListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        DrawerLayout.DrawerListener,
        SwipeRefreshLayout.OnRefreshListener,
        RegularPopupDialog.Listener
{
    private final static String tag = "HomeActivity";

    /**
     * Stops onRefresh from starting overlapping reloads. onRefresh sets it, and only the
     * feed-items observer clears it, when a new list arrives.
     */
    boolean refreshing = false;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. Keep those two
     * calls paired, because unregisterReceiver throws for a receiver that is not registered.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Set only on the launch path that shows the splash. removeSplashFragment uses it, and only
     * that path schedules removeSplashFragment, so the field is non-null whenever it is used.
     */
    private SplashFragment splashFragment;
    HomeFeedViewModel viewModel;
    /**
     * Tag for adding the notifications fragment, so the fragment manager can find it again for
     * hiding and in onCreate.
     */
    private final String notificationsFragmentKey = "key_notifications_fragment";


    /**
     * Receives the "push_received" broadcast registered in onResume and handles each one like a
     * pull-to-refresh. A push that arrives while a refresh is still running is dropped by the
     * guard in onRefresh.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    }

    PushReceiver pushReceiver;
    /**
     * Supplies the constructor arguments for HomeFeedViewModel: the activity's components and the
     * photo upload database. A requested class that HomeFeedViewModel cannot be assigned to is
     * rejected, so the unchecked cast is reached only for that model or one of its supertypes.
     */
    class ViewModelFactory implements ViewModelProvider.Factory {
        @SuppressWarnings("unchecked")
        @Override
        public  <T extends ViewModel> T create(Class<T> modelClass) {
            if (!modelClass.isAssignableFrom(HomeFeedViewModel.class)) {
                throw new IllegalArgumentException("Unassignable class");
            }
            return (T)new HomeFeedViewModel(HomeActivity.this.getComponents(), PhotoUploadDatabase.getInstance(HomeActivity.this));
        }
    }

    /**
     * Draws the feed's ListItem list using three row layouts chosen by ListItem.type: 0 is an
     * event card, 1 is the empty-feed card and 2 is a section header. Card listeners are attached
     * once, when a row is inflated, and they read the event from the holder at click time. A
     * recycled row therefore acts on whichever event it currently shows.
     */
    private class EventListAdapter extends  BaseAdapter {

        /**
         * Caches an event card's child views together with the event bound to it. getView
         * reassigns that event on every bind.
         */
        private class EventCardViewHolder {
            public ImageView closeButton;
            public TextView titleView;
            public TextView infoView;
            public View editButton;
            public TextView joinButton;
            public View extendButton;
            public TextView assetCountView;
            public ImageView backgroundImage;
            public Event event;
        }

        /**
         * setEvents replaces this list as a whole. It starts empty, so the list shows no rows
         * until the first feed arrives.
         */
        List<HomeFeedViewModel.ListItem> events = new ArrayList<>();

        // Event card actions
        private void onEventExtended(long newEndTime) {
            viewModel.reloadFeed();
        }
        private void onFindEventClick(View view) {
            showSearchField();
        }
        /**
         * Disables the tapped card for 2000 ms so quick repeat taps cannot select the same event
         * twice. The view model then decides what selecting the event leads to, and it is told the
         * tap came from "event list". The result comes back through getEventAction and
         * openPhotosFeed.
         */
        private void onEventCardClick(View cardView, final EventCardViewHolder holder, View view) {
            cardView.setEnabled(false);
            cardView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cardView.setEnabled(true);
                }
            }, 2000);
            viewModel.onEventSelected(holder.event, "event list");
        }
        private void confirmLeaveEvent(final EventCardViewHolder holder, DialogInterface dialog, int which) {
            viewModel.removeEvent(holder.event);
        }
        /**
         * Only OK removes the event. Cancel and tapping outside the dialog just close it. The
         * close button that leads here is shown only for items marked isClosed.
         */
        private void onLeaveEventClick(final EventCardViewHolder holder, View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setMessage("Are you sure you want to leave " + holder.event.name + "? You won't be able to see the event's photos & videos.");
            builder.setPositiveButton("OK", (dialog,  which) -> confirmLeaveEvent(holder, dialog, which));
            builder.setNegativeButton("Cancel", null);
            builder.setCancelable(true);
            builder.show();

        }
        /**
         * Called by the event-detail observer that onEditClick attaches. It re-enables the edit
         * button that onEditClick disabled, then opens the editor with the event serialized as
         * JSON under "event_json". When the observed value is null it returns before re-enabling
         * the button, and content that was already handled opens nothing.
         */
        private void openEditEvent(final EventCardViewHolder holder, com.evlarix.veri.viewmodel.Event action) {
            if (action == null) {
                return;
            }
            holder.editButton.setEnabled(true);
            Event event = (Event) action.getContentIfNotHandled();
            if (event == null ) {
                return;
            }
            Intent intent = new Intent(HomeActivity.this, EditEventActivity.class);
            String eventJsonStr = new Gson().toJson(event, Event.class);
            intent.putExtra("event_json", eventJsonStr);
            startActivity(intent);
        }

        private void onCreateEventTextClick(View view) {
            viewModel.onCreateFromBlankCard();
        }

        /**
         * Opens the extend dialog for the card's current event. When the dialog reports a new end
         * time, the feed is reloaded.
         */
        private void onExtendClick(EventCardViewHolder holder, View v) {
            ExtendAutoShareDialog extendDialog = new ExtendAutoShareDialog();
            extendDialog.bind(holder.event, d -> onEventExtended(d));
            extendDialog.show(HomeActivity.this.getSupportFragmentManager(), "ExtendEventDialog");
        }

        /**
         * Disables the edit button until openEditEvent receives the event detail, so repeated taps
         * cannot open the editor twice. Every tap attaches another observer, tied to this
         * activity's lifecycle, to the live data that observeEventDetail returns.
         */
        private void onEditClick(EventCardViewHolder holder, View v) {
            holder.editButton.setEnabled(false);
            viewModel.observeEventDetail(holder.event)
                        .observe(HomeActivity.this, event -> openEditEvent(holder, event));
        }

        /**
         * Keeps the given list reference and redraws the rows. The list must be non-null, because
         * getCount reads its size.
         */
        public void setEvents(List<HomeFeedViewModel.ListItem> events) {
            this.events = events;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        /**
         * Every row reports id 0, so rows cannot be told apart by id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Returns ListItem.type unchanged. The value must be 0, 1 or 2, staying below
         * getViewTypeCount, for the ListView to recycle rows by type.
         */
        @Override
        public int getItemViewType(int position) {
            HomeFeedViewModel.ListItem item = events.get(position);
            return item.type;
        }

        /**
         * Inflates and wires a row only when no recycled view is passed in. A recycled view always
         * has the same type as the position, so a type-0 view always carries an
         * EventCardViewHolder tag. Only type-0 rows are rebound with item data; the empty card and
         * the header do not change after inflation.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);

            if (view == null) {
                if (type == 0) {
                    view = LayoutInflater.from(HomeActivity.this)
                            .inflate(R.layout.event_card_layout, null);
                    final EventCardViewHolder holder = new EventCardViewHolder();
                    holder.closeButton = (ImageView)view.findViewById(R.id.close_button);
                    // Starts hidden. Every bind sets the close button's visibility again from
                    // item.isClosed.
                    holder.closeButton.setVisibility(View.GONE);
                    holder.editButton = view.findViewById(R.id.edit_event_button);
                    holder.titleView = (TextView)view.findViewById(R.id.event_title_tv);
                    holder.infoView = (TextView)view.findViewById(R.id.event_info_tv);
                    holder.joinButton = (TextView)view.findViewById(R.id.join_button);
                    holder.assetCountView = (TextView)view.findViewById(R.id.asset_count_tv);
                    holder.backgroundImage = (ImageView)view.findViewById(R.id.bg_image_view);
                    holder.extendButton = view.findViewById(R.id.extend_button);
                    View contentLayout = view.findViewById(R.id.content_layout);
                    // Converts 4 dp to pixels before setting the elevation, so the card's shadow
                    // is the same size on every screen density.
                    ViewCompat.setElevation(contentLayout, AppUtils.dpToPx(4.0f,HomeActivity.this));
                    view.setTag(holder);

                    // Each listener captures this row's holder, not an event, so a click uses the
                    // event bound most recently.
                    holder.editButton.setOnClickListener(v -> onEditClick(holder, v));
                    holder.extendButton.setOnClickListener(v -> onExtendClick(holder, v));
                    holder.closeButton.setOnClickListener(v -> onLeaveEventClick(holder, v));
                    // A final copy of the row, so the lambda can capture it and re-enable this row
                    // after the delay.
                    final View cardView = view;
                    view.setOnClickListener(v -> onEventCardClick(cardView, holder, v));

                } else if (type == 1) {
                    view = LayoutInflater.from(HomeActivity.this)
                            .inflate(R.layout.event_card_empty_feed, null);
                    View contentLayout = view.findViewById(R.id.content_layout);
                    ViewCompat.setElevation(contentLayout, AppUtils.dpToPx(4.0f, HomeActivity.this));
                    view.findViewById(R.id.create_event_tv).setOnClickListener(view1 -> onCreateEventTextClick(view1));
                    View findEventButton =  view.findViewById(R.id.find_an_event_button);
                    findEventButton.setOnClickListener(view1 -> onFindEventClick(view1));
                } else if (type == 2 ) {
                    view = LayoutInflater.from(HomeActivity.this)
                            .inflate(R.layout.event_list_header_layout, null);
                    TextView headerTv = (TextView)view.findViewById(R.id.header_tv);

                    // setLetterSpacing exists only from API 21, so older devices show the header
                    // without the added spacing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        headerTv.setLetterSpacing(0.1f);
                    }
                }
            }

            if (type == 0) {
                EventCardViewHolder holder = (EventCardViewHolder)view.getTag();
                // For type-0 rows the payload is an EventItem; any other payload type here would
                // fail the cast.
                HomeFeedViewModel.EventItem item = (HomeFeedViewModel.EventItem) events.get(position).payload;
                holder.event = item.event;
                // Each visibility is set in both directions because a recycled row may still show
                // the previous event's buttons.
                holder.extendButton.setVisibility(item.highlighted ? View.VISIBLE : View.GONE);
                holder.closeButton.setVisibility(item.isClosed ? View.VISIBLE : View.GONE);
                holder.editButton.setVisibility(item.isHosting ? View.VISIBLE : View.GONE);
                holder.joinButton.setText(item.actionLabel);
                holder.assetCountView.setText(item.countLabel);
                holder.infoView.setText(item.subtitle);
                // colorRes is a color resource id, which is resolved to an actual color before it
                // is applied.
                holder.infoView.setTextColor(getResources().getColor(item.colorRes));
                holder.titleView.setText(item.eventName);
                // bg image
                Picasso.with(HomeActivity.this).load(item.imageUrl).placeholder(R.drawable.event_default_image).fit().centerCrop().into(holder.backgroundImage);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three types that getItemViewType can return, or the ListView can hand
            // getView a view of the wrong type.
            return 3;
        }
    }


    // View Actions
    private static void dismissDialog(DialogInterface dialog, int which) {

    }
    private void onNotificationsClick(View view) {
        viewModel.showNotifications();
    }
    /**
     * Dims the button with a half-transparent white filter for 50 ms as press feedback, then
     * clears it and asks the view model to start event creation. onResume also clears the filter.
     */
    private void onCreateButtonClick(final ImageButton button, View view) {
        button.setColorFilter(Color.argb(128, 255, 255, 255));
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.clearColorFilter();
                viewModel.onCreateFromFloatingButton();
            }
        }, 50);

    }

    /**
     * Sets tracking from the account's email. With no email, tracking starts at once. With an
     * email, the email is sent as a token to checkDoNotSell: a true flag records the check as sent
     * and stops tracking, and a false flag restarts tracking. Only a true flag marks the check as
     * sent, so a false, null or failed result makes onCreate run the check again on a later
     * launch.
     */
    private void applyDoNotSell(AccountData accountData) {
        String email = accountData.email;
        if (email != null && !email.isEmpty()) {
            TokenHolder tokenHolder = new TokenHolder();
            tokenHolder.setToken(email);
            components.getDataRepo().checkDoNotSell(tokenHolder, new Callback<FlagHolder>() {
                @Override
                public void onSuccess(FlagHolder res, Object... args) {
                    VeriLog.logInfo(tag, "DoNotSell url return success");
                    if(res != null) {
                        VeriLog.logInfo(tag, "DoNotSell url return isDns value: " + res.getValue());
                        //do not allow data tracking
                        if(res.getValue()) {
                            components.getUserRepo().setDoNotSellSent();
                            AppsFlyerLib.getInstance().stopTracking(true, HomeActivity.this);
                        } else {
                            AppsFlyerLib.getInstance().stopTracking(false, HomeActivity.this);
                            AppsFlyerLib.getInstance().startTracking(HomeActivity.this);
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    VeriLog.logError(tag, "DoNotSell url return failed " + error);
                }
            });
        } else {
            AppsFlyerLib.getInstance().startTracking(HomeActivity.this);
        }
    }

    UploadBarView uploadBar;


    /**
     * Shows the popup only when the data says it should. The data goes to the dialog as a
     * serializable argument, and the dialog cannot be cancelled. The activity implements
     * RegularPopupDialog.Listener, and its onConfirm dismisses the popup through the view model.
     */
    private void showRegularSunsetDialog(RegularPopupData popupData) {
        if (popupData.shouldShow()) {
            RegularPopupDialog regularPopupDialog = new RegularPopupDialog();
            Bundle args = new Bundle();
            args.putSerializable("regular_popup_argument", popupData);
            regularPopupDialog.setArguments(args);
            regularPopupDialog.setCancelable(false);
            regularPopupDialog.show(getSupportFragmentManager(), "regularSunsetDialog");
        }
    }

    /**
     * Records the dismissal in the application's session state, which makes observeSunsetState
     * skip subscribing while that state stays invisible. Then it hides the banner.
     */
    private static void hideSunsetBanner(SessionState sessionState, View bannerView, View v1) {
        sessionState.setVisible(false);
        bannerView.setVisibility(View.GONE);
    }
    /**
     * Does nothing when the config is not visible. Otherwise it fills in the banner text, shows
     * the banner and wires the close button. This can run on each emission of bannerLive.
     */
    private void showSunsetBanner(SessionState sessionState, BannerConfig data) {
        if (data.isVisible()) {
            View bannerView = findViewById(R.id.sunset_plan_banner);
            AppCompatTextView descriptionView = bannerView.findViewById(R.id.description);
            descriptionView.setText(data.getText());
            bannerView.setVisibility(View.VISIBLE);
            bannerView.findViewById(R.id.close).setOnClickListener(v -> hideSunsetBanner(sessionState, bannerView, v));
        }
    }

    /**
     * Created in onCreate. The connectivity receiver queries it each time the network changes.
     */
    PlatformUtils connectivityChecker;

    TextView notificationsBadge;
    View notificationsButton;
    EventListAdapter eventListAdapter;
    SettingsFragment settingsFragment;
    NotificationsFragment notificationsFragment;
    FragmentManager fragmentManager;
    DrawerLayout drawerLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    View settingsBadge;
    ListView eventsListView;
    View noInternetBar, progressBar;
    /**
     * These views and fragments are all looked up in onCreate after setContentView. The click and
     * drawer handlers assume they are non-null.
     */
    SearchEventsFragment searchEventsFragment;

    /**
     * readOnly controls the settings badge and offline controls the no-internet bar.
     */
    private void updateNotificationBadges(HomeFeedViewModel.FeedState state) {
        settingsBadge.setVisibility(state.readOnly ? View.VISIBLE : View.GONE);
        noInternetBar.setVisibility(state.offline ? View.VISIBLE: View.GONE);
    }

    /**
     * Skips showing the dialog when a fragment tagged "changeOfTermsFrag" is already attached, so
     * at most one terms dialog is on screen. The dialog cannot be cancelled.
     */
    private void showTermsDialog(com.evlarix.veri.viewmodel.Event value) {
        if (value.getContentIfNotHandled() != null) {
            if (getSupportFragmentManager().findFragmentByTag("changeOfTermsFrag") == null) {
                ChangeOfTermsDialog termsDialog = new ChangeOfTermsDialog();
                termsDialog.setCancelable(false);
                termsDialog.show(getSupportFragmentManager(), "changeOfTermsFrag");
            }
        }
    }

    /**
     * Each true value attaches a new observer to the application's popupLive, bound to this
     * activity's lifecycle. A false value attaches nothing and leaves any existing observer in
     * place.
     */
    private void observeRegularPopup(Boolean visible) {
        if (visible) {
            VeriApplication application = (VeriApplication) getApplication();
            application.popupLive.observe(this, data -> showRegularSunsetDialog(data));
        }
    }
    private void onSearchClick(View view) {
        showSearchField();
    }

    /**
     * Starts the photos feed with the event as JSON and the fromInvite flag, which
     * PhotosFeedActivity receives under "key_joining_event". Content that was already handled is
     * ignored.
     */
    private void openPhotosFeed(com.evlarix.veri.viewmodel.Event action) {
        HomeFeedViewModel.EventAction payload = (HomeFeedViewModel.EventAction)action.getContentIfNotHandled();
        if (payload == null) { return; }
        Intent intent = new Intent(this, PhotosFeedActivity.class);
        String eventJsonStr = new Gson().toJson(payload.event);
        intent.putExtra("event_json", eventJsonStr);
        intent.putExtra("key_joining_event", payload.fromInvite);
        startActivity(intent);
        if (payload.source.equalsIgnoreCase("search")) {
            // For events opened from search, this closes the right-hand search drawer 2000 ms
            // later. payload.source must be non-null here.
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeSearchDrawer();
                }
            }, 2000);
        }
    }


    // Methods

    private void setProgressVisible(Boolean visible) {
        // Driven by the view model's loading live data; true shows the progress bar and false
        // hides it.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The left drawer holds the settings fragment, and onDrawerOpened then reports the opening to
     * the view model.
     */
    private void openSettingsDrawer(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * This is driven by getNotificationsVisible. Showing the panel adds the fragment on first use and reuses
     * it after that. Hiding looks it up by notificationsFragmentKey, so it must have been added.
     * The top bar loses its elevation while the panel covers the feed.
     */
    private void toggleNotifications(com.evlarix.veri.viewmodel.Event action ) {
        Boolean visible = (Boolean)action.getContentIfNotHandled();
        if (visible == null) { return ; }
        FragmentTransaction transaction;
        if (visible) {
            ViewCompat.setElevation(findViewById(R.id.top_bar), 0);

            // A new fragment is added only while the field is still null. Otherwise the existing
            // fragment is just shown again, with the same slide animations.
            if (notificationsFragment == null) {
                notificationsFragment = new NotificationsFragment();
                transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.from_top, R.anim.to_top);
                transaction.add(R.id.feed_container, notificationsFragment, notificationsFragmentKey);
            } else {
                transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.from_top, R.anim.to_top);
            }
            transaction.show(notificationsFragment);
        } else {
            // Sets the top bar's elevation back to 4 once the panel no longer covers the feed.
            ViewCompat.setElevation(findViewById(R.id.top_bar), 4);

           notificationsFragment = (NotificationsFragment) fragmentManager.findFragmentByTag(notificationsFragmentKey);
           transaction = getSupportFragmentManager().beginTransaction();
           transaction.setCustomAnimations(R.anim.from_top, R.anim.to_top);
           transaction.hide(notificationsFragment);
        }

        // One commit serves both branches. A null action content returns before any transaction is
        // begun.
        transaction.commit();
    }



    /**
     * Shows each error message once, as a short toast. A message that was already handled produces
     * no toast.
     */
    private void showToast(com.evlarix.veri.viewmodel.Event action) {
        String errorMessage = (String)action.getContentIfNotHandled();
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The content is only checked for non-null; its value is not used otherwise.
     */
    private void showRemovedDialog(com.evlarix.veri.viewmodel.Event action) {
        if (action.getContentIfNotHandled() != null) {
            showRemovedFromEventDialog();
        }
    }

    /**
     * Opens event creation with the host's display name and email taken from the view model's host
     * info.
     */
    private void openCreateEvent(com.evlarix.veri.viewmodel.Event event) {
        HomeFeedViewModel.HostInfo hostInfo = (HomeFeedViewModel.HostInfo) event.getContentIfNotHandled();
        if (hostInfo == null) { return; }
        Intent intent = new Intent(HomeActivity.this, CreateEventActivity.class);
        intent.putExtra("key_host_name", hostInfo.displayName);
        intent.putExtra("key_host_email", hostInfo.email);
        startActivity(intent);
    }

    /**
     * Passes every field of EventInfo to the picker as a separate extra, including the time
     * window, the filter and select-all flags, and the source.
     */
    private void openImagePicker(com.evlarix.veri.viewmodel.Event action2) {
        EventInfo eventInfo = (EventInfo)action2.getContentIfNotHandled();
        if (eventInfo != null) {
            Intent intent = new Intent(this, ImagePickerActivity.class);
            intent.putExtra("key_start_time", eventInfo.startTime);
            intent.putExtra("key_end_time", eventInfo.endTime);
            intent.putExtra("key_apply_filter", eventInfo.applyFilter);
            intent.putExtra("key_select_all", eventInfo.selectAll);
            intent.putExtra("key_event_name", eventInfo.eventName);
            intent.putExtra("key_event_id", eventInfo.eventId);
            intent.putExtra("key_source", eventInfo.source);
            startActivity(intent);
        }
    }

    /**
     * Asks whether to share photos to the event. A positive answer asks the view model to select
     * photos, and a negative answer cancels the prompt. Both go through the view model with the
     * same event.
     */
    private void showEndEventPrompt(com.evlarix.veri.viewmodel.Event action) {
        Event event = (Event) action.getContentIfNotHandled();
        if (event != null ) {
            ShareToSingleEventDialog.show(HomeActivity.this, event,
                    new ShareToSingleEventDialog.ShareListener() {
                        @Override
                        public void onPositive() {
                            viewModel.selectPhotos(event);
                        }

                        @Override
                        public void onNegative() {
                            viewModel.cancelPhotoPrompt(event);
                        }
                    }, "end event prompt");
        }
    }

    /**
     * Schedules the share alarms for the given events; it does not draw the list, which comes from
     * getFeedItems.
     */
    private void showEventsList(com.evlarix.veri.viewmodel.Event action) {
        List<Event> events = (List<Event>) action.getContentIfNotHandled();
        if (events != null) {
            AppUtils.scheduleShareAlarms(HomeActivity.this, events, getUserRepo());
        }
    }

    /**
     * Subscribes to the application's banner data only while the session state is still visible. A
     * banner closed earlier therefore stays hidden when the activity is created again.
     */
    private void observeSunsetState() {
        VeriApplication application = (VeriApplication) getApplication();
        SessionState sessionState = application.sessionState;

        if (sessionState.getVisible()) {
            application.bannerLive.observe(this, data -> showSunsetBanner(sessionState, data));
        }
    }

    /**
     * Called once in onCreate after viewModel is set, and before setContentView. That order works
     * because LiveData delivers only to observers whose lifecycle has started, which happens after
     * onCreate has bound the views. Every observer is tied to this activity and is removed when it
     * is destroyed.
     */
    private void observeViewModel() {


        viewModel.getFeedEvents().observe(this, action2 -> showEventsList(action2));
        viewModel.getEventDetail().observe(this, action2 -> showEndEventPrompt(action2));
        viewModel.getPhotoUploadPrompt().observe(this, action2 -> openImagePicker(action2));

        viewModel.getNotificationCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                // A missing count is treated as 0: the badge is hidden but its text is still set.
                if (count == null) { count = 0; }
                notificationsBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                notificationsBadge.setText(String.valueOf(count));
            }
        });
        viewModel.getFeedState().observe(this, state -> updateNotificationBadges(state));

        viewModel.getLoading().observe(this, this::setProgressVisible);

        viewModel.getHostInfo().observe(this, hostInfo -> openCreateEvent(hostInfo));

        viewModel.getRemovedFromEventPrompt().observe(this, action -> showRemovedDialog(action));

        viewModel.getErrorMessage().observe(this, errorMessage -> showToast(errorMessage));

        // Each new list redraws the feed and ends any refresh that onRefresh started, clearing
        // both the guard flag and the spinner.
        viewModel.getFeedItems().observe(this, new Observer<List<HomeFeedViewModel.ListItem>>() {
            @Override
            public void onChanged(List<HomeFeedViewModel.ListItem>events) {
                Log.i(tag, "onChanged events: " + events);
                eventListAdapter.setEvents(events);
                refreshing = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        viewModel.getNotificationsVisible().observe(this, visible -> toggleNotifications(visible));

        viewModel.getEventAction().observe(this, action -> openPhotosFeed(action));
        viewModel.getTermsPrompt().observe(this, action -> showTermsDialog(action));
        // Every true value adds one more popupLive observer through observeRegularPopup.
        viewModel.popupVisibleData.observe(this, visible -> observeRegularPopup(visible));
    }

    /**
     * The Dismiss button only closes the dialog, and the dialog cannot be closed by touching
     * outside it.
     */
    private void showRemovedFromEventDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("You have been removed from this event by the host and no longer have access")
                .setPositiveButton("Dismiss", (dialog, which) -> dismissDialog(dialog, which)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle("Sorry!");
        alertDialog.show();

    }

    /**
     * Runs 1500 ms after onCreate posts it. commitAllowingStateLoss lets the removal go through
     * even if the activity state was saved in the meantime. The container is hidden 500 ms later,
     * once the fade-out has played. On the splash path the popup check runs only here, after the
     * splash is gone.
     */
    private void removeSplashFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, R.anim.splash_fade_out);
        transaction = transaction.remove(splashFragment);
        transaction.commitAllowingStateLoss();
        drawerLayout.postDelayed(() -> hideSplashContainer(), 500);

        SharedPreferences sharedPreferences = getSharedPreferences("veri_regular_popup_file", Context.MODE_PRIVATE);
        viewModel.checkPopupPreference(sharedPreferences);
    }

    /**
     * Hides the container that onCreate made visible; the splash fragment itself has already been
     * removed.
     */
    private void hideSplashContainer() {
        View splashContainer = drawerLayout.findViewById(R.id.splash_container);
        splashContainer.setVisibility(View.GONE);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The swipe gesture is disabled in onCreate, so in this activity's code calls arrive from
     * PushReceiver. While a reload is still running, further calls are ignored until the
     * feed-items observer clears the flag.
     */
    @Override
    public void onRefresh() {
        Log.i(tag, "onRefresh!");
        if (!refreshing) {
            refreshing = true;
            swipeRefreshLayout.setRefreshing(true);
            viewModel.reloadFeed();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * The right drawer holds the search fragment, and the left one holds settings.
     */
    public void closeSearchDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }
    /**
     * Only tells the view model. The panel is actually hidden when getNotificationsVisible
     * delivers false to toggleNotifications.
     */
    public void hideNotifications() {
        viewModel.hideNotifications();
    }
    public void closeSettingsDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Opens the search drawer, then after 250 ms focuses the search field and shows the keyboard
     * for it. If the field cannot be found, only the drawer opens.
     */
    public void showSearchField() {
        drawerLayout.openDrawer(Gravity.RIGHT);
        final View searchText = findViewById(R.id.search_text);
        if ( searchText != null) {
            searchText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchText.requestFocus();
                        InputMethodManager manager = (InputMethodManager)HomeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.showSoftInput(searchText, 0);
                }
            }, 250);
        }
    }



    /**
     * Called from the regular popup dialog; the view model records the dismissal in the same
     * preferences file that checkPopupPreference reads.
     */
    @Override
    public void onConfirm() {
        SharedPreferences sharedPreferences = getSharedPreferences("veri_regular_popup_file", Context.MODE_PRIVATE);
        viewModel.dismissPopup(sharedPreferences);
    }


    /**
     * With the settings drawer open, Back goes to the settings fragment, which decides what to do.
     * With the search drawer open, Back closes it. Otherwise the default Back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            settingsFragment.onBackPressed();
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: the account is checked first, the view model is created before anything
     * observes it, and views are looked up only after the layout is set. The receivers are created
     * here but are registered only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate");

        // Without an account the user is logged out and the activity finishes before any view or
        // receiver is set up. finish() called in onCreate leads straight to onDestroy.
        if (account == null) {
            FirebaseCrashlytics.getInstance().log(String.format("%s, %s", tag, "account info is empty"));
            components.getUserRepo().logout();
            finish();
            return;
        }
        connectivityChecker = new PlatformUtilsImpl(this);
        // Shared view model for activity
        ViewModelFactory viewModelFactory = new ViewModelFactory();
        // The provider keeps the view model across configuration changes; the factory runs only
        // when no instance exists yet.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(HomeFeedViewModel.class);

        Intent intent = getIntent();
        // Defaults to 0 when the launching intent carries no event id.
        long uploadPromptEventId = intent.getLongExtra("key_show_upload_dialog", 0);
        viewModel.observeEvent(uploadPromptEventId);

        // Observe on UI
        observeViewModel();

        // Connectivity change
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The offline flag is set from the current network state each time
                // connectivity changes.
                viewModel.setNetworkConnected(connectivityChecker.isNetworkConnected());
            }
        };

        // Created here so that onResume and onPause always register and unregister the same
        // instance.
        pushReceiver = new PushReceiver();

        // The layout's root must be a FullDrawerLayout, because it is cast to one and also serves
        // as drawerLayout.
        FullDrawerLayout layout = (FullDrawerLayout) getLayoutInflater().inflate(R.layout.event_feed_layout, null);
        setContentView(layout);

        drawerLayout = layout;

        // Splash Screen
        if (getIntent().getBooleanExtra("key_show_splash", false)) {
            // The splash fragment is placed in its own container over the feed and removed 1500 ms
            // later by removeSplashFragment.
            splashFragment = new SplashFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.splash_container, splashFragment, "splash_fragment");
            transaction.commit();
            View splashContainer = drawerLayout.findViewById(R.id.splash_container);
            splashContainer.setVisibility(View.VISIBLE);
            drawerLayout.postDelayed(() -> removeSplashFragment(), 1500);
        } else {
            // Without a splash, the popup preference is checked at once, not after the splash
            // delay.
            SharedPreferences sharedPreferences = getSharedPreferences("veri_regular_popup_file", Context.MODE_PRIVATE);
            viewModel.checkPopupPreference(sharedPreferences);
        }

        // The upload bar gets the drawer layout as its parent view and this activity as context
        // and owner.
        uploadBar = new UploadBarView(this, this.drawerLayout, this);

        eventsListView = (ListView) layout.findViewById(R.id.events_listview);
        eventListAdapter = new EventListAdapter();

        swipeRefreshLayout = (SwipeRefreshLayout)layout.findViewById(R.id.swipe_layout);

        eventsListView.setAdapter(eventListAdapter);
        eventsListView.setOnScrollListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Only the swipe gesture is disabled; onRefresh still shows the spinner from code.
        swipeRefreshLayout.setEnabled(false);

        noInternetBar = layout.findViewById(R.id.no_internet_bar);
        progressBar = layout.findViewById(R.id.progress_bar);

        settingsBadge = layout.findViewById(R.id.settings_notification_badge);
        notificationsBadge = (TextView)layout.findViewById(R.id.notifications_badge);
        notificationsButton = layout.findViewById(R.id.notifications_button);

        // Both fragments are declared in the layout and found by id. onDrawerClosed, onBackPressed
        // and the permission result all use them without null checks.
        searchEventsFragment = (SearchEventsFragment)getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentById(R.id.settings_fragment);

        drawerLayout.addDrawerListener(this);

        final HomeActivity self = this;

        layout.findViewById(R.id.settings_button).setOnClickListener((view -> self.openSettingsDrawer(view)));

        final ImageButton btn = (ImageButton)layout.findViewById(R.id.create_button);
        // The create button is hidden and disabled below API 21. Its listener is still attached,
        // but a disabled button does not receive clicks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            btn.setVisibility(View.GONE);
            btn.setEnabled(false);
        }

        btn.setOnClickListener((view -> self.onCreateButtonClick(btn, view)));
        layout.findViewById(R.id.search_button).setOnClickListener((view -> self.onSearchClick(view)));


        fragmentManager = getSupportFragmentManager();
        // When there is no saved state and a fragment with the notifications tag already exists,
        // it is hidden, so the panel starts closed.
        if (savedInstanceState == null) {
            if (fragmentManager.findFragmentByTag(notificationsFragmentKey) != null) {
                notificationsFragment = (NotificationsFragment) fragmentManager.findFragmentByTag(notificationsFragmentKey);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(notificationsFragment);
                transaction.commit();
            }
        }

        // Notifications button
        notificationsButton.setOnClickListener((view -> self.onNotificationsClick(view)));

        // Fetches the push token asynchronously. On success PushRegistrar registers it. A failure
        // is only logged, and the next onCreate tries again.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(tag, "getInstanceId failed", task.getException());
                            return;
                        }

                        VeriLog.logInfo(tag, "need to register for push notifications registration id");
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        PushRegistrar registrar = new PushRegistrar(HomeActivity.this);
                        registrar.register(token);
                    }
                });

        // The do-not-sell check runs only until a true flag has been recorded by applyDoNotSell.
        if(!components.getUserRepo().isDoNotSellSent()) {
            applyDoNotSell(account);
        }

        observeSunsetState();
    }


    /**
     * Runs when either drawer closes, so closing settings also clears the search. Any open
     * keyboard is hidden from the focused view.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        searchEventsFragment.clearSearch();
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(),0);
        }
    }

    /**
     * Runs for either drawer. Only the settings drawer on the left is reported to the view model.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            viewModel.onSettingsOpened();
        }
    }


    /**
     * Mirrors the registrations in onResume, so both receivers stop while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(pushReceiver);
    }

    /**
     * Handles only results for exactly one READ_EXTERNAL_STORAGE permission. Request code 45002
     * goes on to open the settings fragment's image picker. Request code 45003, the code used in
     * onStart, has nothing to do after PermissionUtil has handled the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        VeriLog.logInfo(tag, "onRequestPermissionResult: " + requestCode + ", permissions: " + permissions.length);

        if (permissions.length == 1 &&  permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            if (requestCode == 45002) {
                PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], new ActionCallback() {
                    @Override
                    public void onResult(Object... objects) {
                        settingsFragment.openImagePicker();
                    }
                }, userRepo, "open app");
            } else if (requestCode == 45003) {
                PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], new ActionCallback() {
                    @Override
                    public void onResult(Object... objects) {
                    }
                }, userRepo, "open app");
            }
        }

    }

    /**
     * Registers both receivers and reloads the feed on every resume, and clears any press filter
     * left on the create button.
     */
    @Override
    public void onResume() {
        Log.i(tag, "onResume");
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering usually delivers the current
        // network state at once and the offline flag is refreshed on every resume.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(pushReceiver, new IntentFilter("push_received"));

        viewModel.reloadFeed();

        final ImageButton button = (ImageButton)findViewById(R.id.create_button);
        button.clearColorFilter();
    }

    /**
     * Checks the storage permission on every start. If the user repo records an earlier denial, an
     * explanatory dialog is shown with request code 45003. Otherwise the permission is requested
     * directly with the same code.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            VeriLog.logInfo(tag, "storage permission not allowed yet");
            if (components.getUserRepo().isPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionsDialog permissionsDialog = new PermissionsDialog();
                permissionsDialog.configure(Manifest.permission.READ_EXTERNAL_STORAGE, 45003,
                        "Allow The Guest to use your phone\u2019s storage?",
                        "This lets The Guest store and access photos & videos on your phone and its SD card so you can share or upload.",
                        "open app");
                permissionsDialog.show(getSupportFragmentManager(), "perm_dialog");
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                        45003
                );
            }
        }
    }
}
