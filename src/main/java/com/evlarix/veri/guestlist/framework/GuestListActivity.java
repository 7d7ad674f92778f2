/*
 * Shows one event's guest list and lets the user share the event code or link, invite people,
 * promote, ban or remove guests, and leave the event. onCreate builds a GuestListViewModel through
 * the inner factory and then observes its LiveData streams. Some streams update views directly:
 * the event code and link, the list and the progress layout. The others carry one-shot wrapped
 * values that trigger dialogs, toasts, clipboard copies or drawer navigation, and user actions go
 * back to the view model as method calls. Invite screens are shown by an InviteFriendsFragment
 * inside a right-hand drawer. Phone and email invites and guest syncing depend on READ_CONTACTS,
 * which is asked for through PermissionsDialog or the system prompt.
 */
package com.evlarix.veri.guestlist.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.SunsetBlockScreenActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.countrypicker.CountryManager;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.guestlist.list.GuestListItem;
import com.evlarix.veri.guestlist.list.GuestListViewModel;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.misc.PermissionUtil;
import com.evlarix.veri.model.BlockData;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.Guest;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GuestListActivity extends BaseUserActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Log tag for every VeriLog call in this activity.
     */
    final String tag = getClass().getSimpleName();
    /**
     * Read from the key_event_id extra and set to -1 when the extra is missing. It is passed both
     * to the view model factory and to the invite fragment's arguments.
     */
    public long eventId;
    /**
     * Set only when the current-event stream delivers a non-null Event. The three open*Invites
     * methods log an error and do nothing while it is still null.
     */
    public Event event;
    /**
     * Header inflated once in onCreate and handed to the adapter as its only header row. Its click
     * listeners and code/link text therefore survive every list refresh.
     */
    View topItemsView;
    public String source;
    GuestListViewModel guestViewModel;
    DrawerLayout drawer;
    InviteFriendsFragment inviteFragment;
    RecyclerView recyclerView;
    TextView codeTextView;
    TextView linkTextView;
    GuestAdapter adapter;
    View progressLayout;
    /**
     * Optional key_action extra. The value "action_contacts_invites" makes onResume open the phone
     * invites and makes back close the activity while the drawer is open.
     */
    String action;

    /**
     * Builds the view model with the app components, the event id, the country manager and the
     * upload database. eventId must already hold the intent value when the provider calls create.
     */
    class ViewModelFactory implements ViewModelProvider.Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> clazz) {
            // Succeeds for GuestListViewModel or any of its supertypes, so the unchecked cast to T
            // holds. Any other requested class falls through to the exception.
            if (clazz.isAssignableFrom(GuestListViewModel.class)) {
                return (T) new GuestListViewModel(
                        getComponents(),
                        eventId,
                        CountryManager.getInstance(GuestListActivity.this),
                        PhotoUploadDatabase.getInstance(GuestListActivity.this));
            }
            throw new IllegalArgumentException("Unassignable class");
        }
    }

    private void onInviteEventsClick(View view) {
        // Only asks the view model. The drawer is opened later by the navigation observer when
        // GO_TO_EVENTS_INVITES arrives.
        guestViewModel.showEventInvites();
    }

    private void navigateHome() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, including this one,
        // and starts HomeActivity as the new root.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    private void observeLeaveEvent(com.evlarix.veri.viewmodel.Event<String> action) {
        // A null result is skipped, so a prompt value that yields nothing never opens a second
        // dialog.
        String eventName = action.getContentIfNotHandled();
        if (eventName != null) {
            confirmLeaveEvent(eventName);
        }
    }

    private void showGuestMenu(View anchor, Guest guest) {
        PopupMenu menu = new PopupMenu(this, anchor);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.admin_menu, menu.getMenu());

        // Menu items are taken by position, so index 0 must be the promote item and index 1 the
        // ban/delete item in admin_menu. The click switch matches them by id.
        MenuItem changeStatusItem = menu.getMenu().getItem(1);
        // A guest with a positive id gets the ban title. Any other guest, for example id 0, gets
        // the delete-invite title.
        changeStatusItem.setTitle(guest.id > 0 ? R.string.gl_menu_ban : R.string.gl_menu_delete_invite);
        // Admins cannot be banned from this menu until they are demoted through item 0.
        changeStatusItem.setVisible(!guest.isAdmin);

        MenuItem promoteItem = menu.getMenu().getItem(0);
        promoteItem.setTitle(guest.isAdmin ? R.string.gl_menu_remove_admin : R.string.gl_menu_set_admin);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.promote_user:
                        // Promotion and demotion both go through updateStatus; which one happens
                        // follows the title chosen above from guest.isAdmin.
                        guestViewModel.updateStatus(guest);
                        return true;
                    case R.id.ban_user:
                        // No dialog is shown here. The ban and delete confirmations are reached
                        // through the registered and unregistered selection observers set up in
                        // onCreate.
                        guestViewModel.selectGuest(guest);
                        return true;
                }
                return false;
            }
        });
        menu.show();
    }

    private void confirmLeaveEvent(String eventName) {

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons, so this check keeps Cancel from leaving the
                // event.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    guestViewModel.leaveEvent();
                }
            }
        };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GuestListActivity.this);
        alertDialog.setTitle("Wait!");
        alertDialog.setMessage("Are you sure you want to leave " + eventName
                + "? You won’t be able to see the event’s photos & videos.")
                .setPositiveButton("Yes", clickListener)
                .setNegativeButton("Cancel", clickListener)
                .show();
    }


    private void onInviteContactsClick(View view) {
        // Both contact and email invites need READ_CONTACTS. Without it the click only starts the
        // permission request and opens nothing.
        if (hasContactsPermission()) {
            guestViewModel.showPhoneInvites();
        } else {
            requestContactsPermission();
        }
    }


    private void openPhoneInvites(boolean forward) {
        if (event != null) {
            // The second argument controls whether the drawer animates open.
            drawer.openDrawer(Gravity.RIGHT, forward); // open now
            // Locked open, so edge swipes cannot close it. onContactsGranted unlocks it and closes
            // it again.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.RIGHT); // lock it open
            // The fragment switches to contacts 250 ms after the drawer starts opening. The
            // Handler is bound to the main looper because this runs from a LiveData observer on
            // the main thread.
            new Handler().postDelayed(() -> showPhoneContacts(), 250);
        } else {
            VeriLog.logError(tag, "trying to open contacts but event null");
        }
    }

    private void confirmDeleteInvite(Guest guest) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Yes, which removes the invite, or
        // Cancel.
        dialogBuilder.setCancelable(false);
        String name = guest.name;
        // Invites with no name, whether null or empty, are described by their contact value
        // instead.
        if (name == null || name.isEmpty()) {
            name = guest.contact;
        }
        dialogBuilder.setMessage("Are you sure you want to permanently delete the invite for " + name + "? " +
                "They will not receive any reminders about your " +
                "event.").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                guestViewModel.removeGuest(guest);
            }
        }).setNegativeButton("Cancel", null).show();
    }

    private void confirmDeleteGuest(Guest guest) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Same non-cancelable pattern as the invite dialog. Here Yes calls banGuest rather than
        // removeGuest.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("Are you sure you want to permanently delete " + guest.name + " from this event?" +
                " Their photos & " +
                "videos will be deleted and they will no longer be able to access the event.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        guestViewModel.banGuest(guest);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void onInviteEmailClick(View view) {
        if (hasContactsPermission()) {
            guestViewModel.showEmailInvites();
        } else {
            requestContactsPermission();
        }
    }

    private boolean hasContactsPermission() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestContactsPermission() {
        VeriLog.logInfo(tag, "contacts permission not allowed yet");
        // After an earlier denial recorded by userRepo, the app's own dialog is shown. Otherwise
        // the system prompt is requested directly.
        if (userRepo.isPermissionDenied(Manifest.permission.READ_CONTACTS)) {
            // show dialog
            PermissionsDialog dialog = new PermissionsDialog();
            // This request code must equal the one checked in onRequestPermissionsResult, or the
            // result is ignored.
            dialog.configure(Manifest.permission.READ_CONTACTS,
                    45004,
                    "Allow The Guest to use your phone's contacts?",
                    "This lets The Guest access the contacts on your phone so you can see and invite guests.",
                    "guest list");
            dialog.show(getSupportFragmentManager(), "perm_dialog");
        } else {
            // The result of this prompt arrives in onRequestPermissionsResult with the same
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    45004);
        }
    }

    private void handleDeleteInvite(com.evlarix.veri.viewmodel.Event<Guest> event) {
        Guest guest = event.getContentIfNotHandled();
        if (guest != null) {
            confirmDeleteInvite(guest);
        }
    }

    private void handleDeleteGuest(com.evlarix.veri.viewmodel.Event<Guest> event) {
        Guest guest = event.getContentIfNotHandled();
        if (guest != null) {
            confirmDeleteGuest(guest);
        }
    }

    private void onEventCodeClick(View view) {
        guestViewModel.shareEventCode();
    }

    private void openEmailInvites() {
        if (event != null) {
            // The one-argument openDrawer animates. Unlike openPhoneInvites, there is no way to
            // open it without animation.
            drawer.openDrawer(Gravity.RIGHT); // open now
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.RIGHT); // lock it open
            new Handler().postDelayed(() -> showEmailInvites(), 250);
        } else {
            VeriLog.logError(tag, "trying to open contacts but event null");
        }
    }

    private void openEventInvites() {
        if (event != null) {
            drawer.openDrawer(Gravity.RIGHT); // open now
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.RIGHT); // lock it open
            new Handler().postDelayed(() -> showEventInvites(), 250);
        } else {
            VeriLog.logError(tag, "trying to open contacts but event null");
        }
    }

    @Override
    public void onBackPressed() {
        // Four outcomes. Drawer open and action not contacts invites: the fragment handles back.
        // Drawer open with contacts invites: the activity finishes. Drawer closed and other
        // activities below: default back. Drawer closed as task root: HomeActivity starts and this
        // finishes.
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            // When opened for contacts invites through the intent, back with the drawer open
            // closes the whole screen instead of stepping back inside the fragment.
            if (action == null || !action.equalsIgnoreCase("action_contacts_invites")) {
                inviteFragment.handleBack();
                return;
            }
        } else {
            if (!(isTaskRoot())) {
                // Returns so finish() below is not called on top of the default back handling.
                super.onBackPressed();
                return;
            } else {
                //navigate home
                Intent homeIntent = new Intent(this, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        }
        // Reached in two cases: the contacts-invites drawer case and the task-root case after
        // HomeActivity has started.
        finish();
    }

    private void onEventLinkClick(View view) {
        guestViewModel.shareEventLink();
    }

    private void copyLinkToClipboard(com.evlarix.veri.viewmodel.Event<String> action) {
        String link = action.getContentIfNotHandled();
        if (link != null) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is fixed; only the plain-text link is what gets pasted.
            ClipData clip = ClipData.newPlainText("label", link);
            clipboard.setPrimaryClip(clip);

            Toast toast = Toast.makeText(this, "Link Copied To Clipboard!", Toast.LENGTH_SHORT);
            // The copy confirmation is centered rather than shown at the default toast position.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    private void showMessage(com.evlarix.veri.viewmodel.Event<String> action) {
        String text = action.getContentIfNotHandled();
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if sunset
        if (redirectIfBlocked()) {
            // When a timeline block is pending, the activity has already started the block screen
            // and finished. Returning here skips all view and view model setup.
            return;
        }

        // get source, action, id
        source = getIntent().getStringExtra("key_source");
        action = getIntent().getStringExtra("key_action");
        // A missing event id becomes -1, and that value still goes to the factory and the
        // fragment.
        eventId = getIntent().getLongExtra("key_event_id", -1);

        // set up viewmodel
        ViewModelFactory factory = new ViewModelFactory();
        // The factory reads eventId only when no GuestListViewModel exists yet for this activity.
        // After a configuration change the retained instance is returned, so eventId must be set
        // from the intent before this call.
        guestViewModel = ViewModelProviders.of(this, factory).get(
                GuestListViewModel.class);

        // Listen for changes
        guestViewModel.getCurrentEvent().observe(this, new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                onEventLoaded(event);
            }

            // The observers are registered before the views exist. LiveData delivers only once the
            // activity is STARTED, which is after onCreate has assigned codeTextView and
            // linkTextView.
            private void onEventLoaded(Event e) {
                if (e != null) {
                    event = e;
                    // Each non-null event load either syncs guests or asks for contacts access.
                    // After a grant, onRequestPermissionsResult's callback starts the sync.
                    if (hasContactsPermission()) {
                        guestViewModel.syncGuests();
                    } else {
                        requestContactsPermission();
                    }

                    codeTextView.setText(event.hash);
                    // The share link is this fixed prefix followed by the event hash, the same
                    // hash shown as the code.
                    linkTextView.setText("in.share.example/to/" + event.hash);
                }
            }
        });
        // navigation
        guestViewModel.getNavigation().observe(
                this, new Observer<com.evlarix.veri.viewmodel.Event<GuestListViewModel.GuestListEvent>>() {
                    @Override
                    public void onChanged(com.evlarix.veri.viewmodel.Event<GuestListViewModel.GuestListEvent> event) {
                        // Null means nothing to act on, so a repeated delivery of the same wrapper
                        // does nothing.
                        GuestListViewModel.GuestListEvent action = event.getContentIfNotHandled();

                        if (action != null) {
                            switch (action) {
                                case LEAVE_EVENT:
                                    navigateHome();
                                    break;
                                case GO_TO_PHONE_INVITES:
                                    // true animates the drawer open when the view model asks.
                                    // onResume passes false for the intent-driven case.
                                    openPhoneInvites(true);
                                    break;
                                case GO_TO_EMAIL_INVITES:
                                    openEmailInvites();
                                    break;
                                case GO_TO_EVENTS_INVITES:
                                    openEventInvites();
                                    break;
                                case REQUEST_CONTACTS_PERMISSIONS:
                                    requestContactsPermission();
                                    break;
                            }
                        }
                    }
                });

        // Each one-shot stream unwraps its value in its own handler, which skips null content.
        guestViewModel.getMessages().observe(this, action -> showMessage(action));
        guestViewModel.getClipboardText().observe(this, action -> copyLinkToClipboard(action));
        guestViewModel.getGuestListState().observe(
                this, guestData -> setGuestList(guestData));
        guestViewModel.getRegisteredSelection().observe(this,
                action -> handleDeleteGuest(action));
        guestViewModel.getUnregisteredSelection().observe(this,
                action -> handleDeleteInvite(action));
        guestViewModel.getLoading().observe(this, loading -> setProgressVisible(loading));
        guestViewModel.getLeaveEventPrompt().observe(this, event -> observeLeaveEvent(event));

        // userRepo must be set before any observer runs requestContactsPermission. Observers fire
        // only after onCreate, so this later assignment is in time.
        userRepo = ((VeriApplication) getApplication()).getComponents().getUserRepo();
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated DrawerLayout is the whole content view. The list, progress layout, close
        // button and invite fragment are all found inside it.
        drawer = (DrawerLayout) inflater.inflate(R.layout.guest_list_layout, null);
        // Both drawers stay locked closed. They only open through the openXInvites methods.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT); // prevent drawer open from edges
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        // Inflated with no parent because the adapter attaches it later as the header row.
        topItemsView = inflater.inflate(R.layout.guest_list_top_items_layout, null);
        codeTextView = topItemsView.findViewById(R.id.event_code_tv);
        linkTextView = topItemsView.findViewById(R.id.event_link_tv);
        topItemsView.findViewById(R.id.event_link_layout).setOnClickListener(view -> onEventLinkClick(view));
        topItemsView.findViewById(R.id.event_code_layout).setOnClickListener(view -> onEventCodeClick(view));
        topItemsView.findViewById(R.id.invite_contacts_layout).setOnClickListener(view -> onInviteContactsClick(view));
        topItemsView.findViewById(R.id.invite_email_layout).setOnClickListener(view -> onInviteEmailClick(view));
        topItemsView.findViewById(R.id.invite_events_layout).setOnClickListener(view -> onInviteEventsClick(view));
        // The content view must be set before findFragmentById below, since the invite fragment
        // comes from this layout.
        setContentView(drawer);

        // set up recycler view
        recyclerView = (RecyclerView) drawer.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list and a count of 1, so only the header shows until
        // the first guest state arrives.
        adapter = new GuestAdapter();
        recyclerView.setAdapter(adapter);

        // set up invite friends
        inviteFragment = (InviteFriendsFragment)
                getSupportFragmentManager().findFragmentById(R.id.invites_fragment);

        // The fragment receives the same eventId that the view model was built with.
        Bundle args = new Bundle();
        args.putLong("key_event_id", eventId);
        inviteFragment.setArguments(args);

        progressLayout = drawer.findViewById(R.id.progress_bar_layout);
        drawer.findViewById(R.id.close_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes directly, with no home redirect even when this is the task
                        // root.
                        finish();
                    }
                });
    }


    private void setProgressVisible(Boolean visible) {
        // Receives the boxed value from the loading stream; true shows the progress layout and
        // false removes it from layout.
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setGuestList(GuestListViewModel.GuestListState data) {
        // The adapter replaces its whole list from the state and redraws every row.
        adapter.submitGuests(data);
    }

    private void showEmailInvites() {
        inviteFragment.showEmails();
    }

    private void showPhoneContacts() {
        inviteFragment.showContacts();
    }

    private void showEventInvites() {
        inviteFragment.showEvents();
    }

    private boolean redirectIfBlocked() {
        BlockData block = ((VeriApplication) getApplication()).
                pendingBlock;
        // Only a block whose blocksTimeline() is true redirects. A null or non-blocking
        // pendingBlock lets onCreate continue.
        if (block != null && block.blocksTimeline()) {
            Intent blockIntent = new Intent(this, SunsetBlockScreenActivity.class);
            // The block data travels to the block screen as an intent extra.
            blockIntent.putExtra("block_data", block);
            startActivity(blockIntent);
            finish();
            return true;
        }
        return false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        VeriLog.logInfo(tag, "onRequestPermissionResult: " + requestCode + ", permissions: " + permissions.length);
        // Only a single READ_CONTACTS result under this request code is handled. Any other result
        // is logged and ignored.
        if (requestCode == 45004 && permissions.length == 1 &&
                permissions[0].equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
            // Only the first grant result is passed on. The callback syncs guests once
            // PermissionUtil calls it.
            PermissionUtil.onPermissionResult(this, permissions[0], grantResults[0],
                    new Callback() {
                        @Override
                        public void onResult(Object... o) {
                            guestViewModel.syncGuests();
                        }
                    }, userRepo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity slides in from the right on every resume, including the first.
        overridePendingTransition(R.anim.from_right, 0);
        // Runs on every resume while action is set. Without the permission it requests it again;
        // with the permission, only the contacts action opens the drawer.
        if (action != null) {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                // ask for the permission first
                requestContactsPermission();
            } else if (action.equals("action_contacts_invites")) {
                // false opens the drawer without animation, since the screen itself is already
                // sliding in.
                openPhoneInvites(false);
            }
        }
    }


    // overriding this activities transition
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the activity slides out to the right.
        overridePendingTransition(0, R.anim.to_right);
    }

    /**
     * Public entry that ends the contacts-invites drawer session. Syncing only happens if the
     * permission is now granted, so a denial just closes the drawer.
     */
    public void onContactsGranted() {
        // Locks the drawer closed again, restoring the state set in onCreate.
        drawer.closeDrawer(Gravity.RIGHT); // close the drawer
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT); // lock it closed
        if (hasContactsPermission()) {
            guestViewModel.syncGuests();
        }
    }

    private class GuestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Position 0 is always HEADER; every other position is a guest row.
         */
        private static final int HEADER = 0;
        private static final int GUEST_ROW = 1;

        GuestListViewModel.GuestListState guestData = null;
        List<GuestListItem> guests = new ArrayList<>();
        /**
         * Colour for the initials text on avatars of guests without a positive id.
         */
        int textColor = getResources().getColor(R.color.light_text_color);

        public GuestAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER;
            } else {
                return GUEST_ROW;
            }
        }

        @Override
        public int getItemCount() {
            // For example, 3 guests give a count of 4: the header at 0 and guests at positions 1
            // to 3.
            return guests.size() + 1; // add one for the header
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case HEADER:
                    return createHeaderHolder();
                default:
                    return createGuestHolder();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case HEADER:
                    // Binding the header does nothing, because topItemsView is updated directly by
                    // the observers.
                    break;
                case GUEST_ROW:
                    bindGuestRow(holder, position);
                    break;
            }
        }

        private RecyclerView.ViewHolder createGuestHolder() {
            View view = LayoutInflater.from(GuestListActivity.this).
                    inflate(R.layout.guest_row, null);
            GuestViewHolder guestViewHolder = new GuestViewHolder(view);
            guestViewHolder.nameView = view.findViewById(R.id.name_view);
            guestViewHolder.avatarView = view.findViewById(R.id.avatar_view);
            guestViewHolder.leaveIcon = view.findViewById(R.id.leave_icon);
            guestViewHolder.optionsIcon = view.findViewById(R.id.options_menu_icon);
            guestViewHolder.subNameView = view.findViewById(R.id.sub_name_tv);
            // Listeners are attached once per holder and read the holder's current state at click
            // time, so recycled holders need no new listeners.
            guestViewHolder.leaveIcon.setOnClickListener(view1 -> onLeaveIconClick(view1));
            guestViewHolder.optionsIcon.setOnClickListener(
                    (v) -> onOptionsClick(guestViewHolder, v));
            return guestViewHolder;
        }

        private void onLeaveIconClick(View v) {
            // The view model decides whether to prompt. Confirmation arrives through the
            // leave-event prompt stream.
            guestViewModel.requestLeaveEvent();
        }

        private void onOptionsClick(GuestViewHolder holder, View relative) {
            showGuestMenu(relative, holder.guest);
        }

        private RecyclerView.ViewHolder createHeaderHolder() {
            // Returns the one shared header view. This is possible because only position 0 uses
            // the HEADER type.
            return new HeaderViewHolder(topItemsView);
        }

        private void bindGuestRow(RecyclerView.ViewHolder holder, int pos) {
            final GuestViewHolder guestHolder = (GuestViewHolder) holder;
            // Position minus one skips the header; position 2 reads guests.get(1).
            GuestListItem guestData = guests.get(pos - 1);
            guestHolder.leaveIcon.setVisibility(guestData.canRemove ? View.VISIBLE : View.GONE);
            guestHolder.optionsIcon.setVisibility(guestData.canEdit ? View.VISIBLE : View.GONE);
            guestHolder.nameView.setText(guestData.name);
            if (guestData.role != null && !guestData.role.isEmpty()) {
                guestHolder.subNameView.setText(guestData.role);
                guestHolder.subNameView.setVisibility(View.VISIBLE);
            } else {
                guestHolder.subNameView.setVisibility(View.GONE);
            }
            // A positive guestId loads the stored avatar, keyed by the session start time.
            // Otherwise a 40 by 40 initials drawable is built from the name.
            if (guestData.guestId > 0) {
                AppUtils.loadAvatar(GuestListActivity.this, guestData.guestId, guestHolder.avatarView,
                        ((VeriApplication) getApplication()).getSessionStartTime());
            } else {
                // initials
                guestHolder.avatarView.setImageDrawable(AppUtils.createInitialsDrawable(GuestListActivity.this,
                        guestData.name,
                        40,
                        40,
                        textColor));
            }
            // Assigned last so the options menu on this recycled holder targets the guest just
            // bound.
            guestHolder.guest = guestData.guest;
        }

        public void submitGuests(GuestListViewModel.GuestListState guestData) {
            this.guestData = guestData;
            // The list reference from the state is used as given, not copied.
            guests = guestData.guests;
            notifyDataSetChanged();
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class GuestViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, leaveIcon, subNameView;
            View optionsIcon;
            CircleImageView avatarView;
            public Guest guest;

            public GuestViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
