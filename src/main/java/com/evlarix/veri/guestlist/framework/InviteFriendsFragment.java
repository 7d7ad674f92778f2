/*
 * Shows the contacts that can be invited to the host GuestListActivity's event and turns user
 * input into ContactsViewModel calls. onAttach stores the host, and onCreateView builds the views,
 * the adapter and the listeners. The first onStart creates the view model through the inner
 * factory and subscribes observers that push its list, loading, button, search text, toast, dialog
 * and result-code streams into those views. Item clicks, clearing, scrolling and the select button
 * go back to the view model, and the show methods switch its invite medium.
 */
package com.evlarix.veri.guestlist.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.contacts.DeviceContactSource;
import com.evlarix.veri.countrypicker.CountryManager;
import com.evlarix.veri.guestlist.list.ContactsViewModel;
import com.evlarix.veri.guestlist.list.GuestInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class InviteFriendsFragment extends Fragment {
    private final String logTag = InviteFriendsFragment.class.getSimpleName();

    private ListView listView;
    ContactsAdapter adapter;
    EditText searchText;
    Button selectButton;
    TextView emptyContactsView;
    ProgressBar progressBar;

    /**
     * Host activity, cast in onAttach; its eventId seeds the view model and its source is sent
     * with each invite request.
     */
    GuestListActivity activity;
    /**
     * Null until the first onStart. It is package-visible so the listener classes in this package
     * can reach it, and they need it set before they fire.
     */
    ContactsViewModel viewModel;

    /**
     * Inner class so it can read the fragment's host, context and activity.eventId when the
     * provider asks for a new ContactsViewModel.
     */
    class ViewModelFactory implements ViewModelProvider.Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Accepts any requested class that ContactsViewModel can be assigned to, so both
            // ContactsViewModel.class and ViewModel.class pass; unrelated classes are rejected.
            if (!modelClass.isAssignableFrom(ContactsViewModel.class)) {
                throw new IllegalArgumentException("Unassignable class");
            } else {
                // The cast throws ClassCastException unless getActivity() returns a
                // BaseUserActivity. Contacts are read in the device's region.
                AppComponents service = ((BaseUserActivity)getActivity()).getComponents();
                CountryManager countries = CountryManager.getInstance(getContext());
                DeviceContactSource contactSource = new DeviceContactSource(
                        service.getContactsProvider(),
                        countries,
                        Locale.getDefault().getCountry());
                // Unchecked cast back to T; each new view model gets its own single-thread
                // executor.
                return (T)new ContactsViewModel(
                        service,
                        contactSource,
                        activity.eventId,
                        Executors.newSingleThreadExecutor());
            }
        }
    }

    final void hideKeyboard() {
        // Uses the search field's window token, so it needs the views from onCreateView and an
        // attached activity.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    private void closeAfterInvite() {
        // Runs when the view model emits result code 3.
        hideKeyboard();
        activity.onContactsGranted();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment returns to the started state. Without this guard,
        // every run would add another set of observers, and each update would reach the views once
        // per set.
        if (viewModel != null) {
            return;
        }

        // The provider keeps the view model in this fragment's store, so the factory runs only
        // when no instance is stored there yet.
        viewModel = ViewModelProviders.of(this, new ViewModelFactory()).get(ContactsViewModel.class);
        viewModel.getGuestList().observe(this, state -> {
            System.out.println("jkr state: " + state.showEmptyState);
            emptyContactsView.setVisibility(state.showEmptyState?View.VISIBLE:View.GONE);
            // The adapter keeps this list itself rather than a copy, so the redraw reads whatever
            // the state holds.
            adapter.setContacts(state.guests);
            adapter.notifyDataSetChanged();
        });
        viewModel.getLoading().observe(this, loading-> {
            progressBar.setVisibility(loading?View.VISIBLE:View.GONE);
        });
        viewModel.getInviteButtonState().observe(this, state-> {
            selectButton.setText(state.text);
            selectButton.setEnabled(state.enabled);
        });
        viewModel.getSearchText().observe(this, text-> {
            searchText.setText(text);
        });
        viewModel.getMessages().observe(this, message-> {
            String text = message.getContentIfNotHandled();
            if (text != null) {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
        viewModel.getAlerts().observe(this, message-> {
            // As with the toast, a dialog appears only when getContentIfNotHandled returns
            // non-null. Ok just dismisses it, and touching outside does not.
            ContactsViewModel.Alert fullMessage = message.getContentIfNotHandled();
            if (fullMessage != null) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(fullMessage.message)
                        .setTitle(fullMessage.title)
                        .setPositiveButton("Ok", null).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
        viewModel.getResultCode().observe(this, destination-> {
            Integer dest = destination.getContentIfNotHandled();
            if (dest != null) {
                // Only codes 2 and 3 act: 2 selects all the search text so the next typing
                // replaces it, and 3 runs closeAfterInvite. Any other code is ignored.
                switch (dest) {
                    case 2:
                        searchText.selectAll();
                        break;
                    case 3:
                        closeAfterInvite();
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.invite_guests_fragment, container, false);
        selectButton = rootView.findViewById(R.id.select_button);
        progressBar = rootView.findViewById(R.id.progress_bar);
        listView = rootView.findViewById(R.id.guest_list_view);
        searchText = rootView.findViewById(R.id.search_text);
        emptyContactsView = rootView.findViewById(R.id.empty_contacts_tv);
        // These listeners use viewModel, which is set only in onStart, after this method has
        // returned.
        rootView.findViewById(R.id.clear_search_button).setOnClickListener(view -> {
            viewModel.clearSearchText();
        });
        selectButton.setOnClickListener(view-> {
            hideKeyboard();
            viewModel.sendInvites(activity.source);
        });
        rootView.findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
        searchText.addTextChangedListener(new SearchTextWatcher(this));

        // The adapter must exist before onStart's guest-list observer calls setContacts on it. Its
        // getItemId is always 0, so the item listener works from positions.
        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new GuestItemClickListener(this));
        listView.setOnScrollListener(new ListScrollListener(this));

        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        CrashlyticLifecycleListener.attach(this);
        super.onAttach(context);
        // Throws ClassCastException if the host is not a GuestListActivity; hideKeyboard, the
        // factory and the select button depend on this field.
        activity = (GuestListActivity) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only resets the selection and does not reload anything. The reset's result code 3 closes
     * the drawer.
     */
    public void handleBack() {
        viewModel.clearSelection();
    }

    public void showEvents() {
        searchText.setHint(getResources().getString(R.string.gl_search_text_phone));
        viewModel.setMedium(ContactsViewModel.InviteMedium.EVENTS);
    }

    public void showEmails() {
        searchText.setHint(getResources().getString(R.string.gl_search_text_email));
        viewModel.setMedium(ContactsViewModel.InviteMedium.EMAIL);
    }

    public void showContacts() {
        // Unlike the other show methods, this one checks isAdded, because getResources throws
        // IllegalStateException when the fragment is not attached.
        if ( isAdded()) {
            searchText.setHint(getResources().getString(R.string.gl_search_text_phone));
            viewModel.setMedium(ContactsViewModel.InviteMedium.PHONE);
        }
    }

    /**
     * Caches one row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ContactRowHolder {
        View contentLayout;
        TextView nameView;
        ImageView avatarView;
        ImageView selectedView;
        TextView cellphoneView;
    }

    /**
     * Its field initializers call getResources, so it can be created only while the fragment is
     * attached, as it is in onCreateView. It starts with an empty list, so the ListView draws
     * nothing until the first guest-list state arrives.
     */
    private class ContactsAdapter extends BaseAdapter {
        private List<GuestInfo> contacts = new ArrayList<>();
        Drawable selectedIcon = getResources().getDrawable(R.drawable.contact_selected_icon);
        Drawable unselectedIcon = getResources().getDrawable(R.drawable.contact_unselected_icon);
        Drawable addContactIcon = getResources().getDrawable(R.drawable.add_new_contact);
        int color = getResources().getColor(R.color.light_text_color);

        public void setContacts(List<GuestInfo> contacts) {
            // Keeps the caller's list, so a null list makes getCount throw, and later changes to
            // the list show only after notifyDataSetChanged.
            this.contacts = contacts;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(final int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View retval = convertView;
            // A row is inflated and its holder built only when the ListView has no view to
            // recycle.
            if (retval == null) {
                retval = getActivity().getLayoutInflater().inflate(R.layout.phone_contact_row, null);
                ContactRowHolder contactRowHolder = new ContactRowHolder();
                contactRowHolder.nameView = retval.findViewById(R.id.name_view);
                contactRowHolder.avatarView = retval.findViewById(R.id.avatar_view);
                contactRowHolder.contentLayout = retval.findViewById(R.id.content_layout);
                contactRowHolder.selectedView = retval.findViewById(R.id.contact_selected_view);
                contactRowHolder.cellphoneView = retval.findViewById(R.id.cellphone_number_view);
                retval.setTag(contactRowHolder);
            }
            GuestInfo contact = (GuestInfo) getItem(position);
            ContactRowHolder contactRowHolder = (ContactRowHolder) retval.getTag();
            contactRowHolder.nameView.setText(contact.name);
            contactRowHolder.cellphoneView.setText(contact.address);
            // Every view is set on each call because a recycled row still shows the previous
            // contact's values.
            contactRowHolder.selectedView.setImageDrawable(contact.selected?selectedIcon:unselectedIcon);
            // A positive guestId loads the avatar for that id. Any other contact gets a 40 by 40
            // initials drawable, or the default avatar when the name is empty; for example,
            // guestId 0 with name "d" uses initials.
            if (contact.guestId > 0L) {
                AppUtils.loadAvatar(getContext(), contact.guestId, contactRowHolder.avatarView, 0L);
            } else {
                Drawable gradient = null;
                if (!contact.name.isEmpty()) {
                    gradient = AppUtils.createInitialsDrawable(getActivity(), contact.name, 40, 40, color);
                } else {
                    gradient = getResources().getDrawable(R.drawable.default_avatar);
                }
                contactRowHolder.avatarView.setImageDrawable(gradient);
            }
            // Invalid contacts get light text and an INVISIBLE check mark, which keeps the same
            // row layout as valid ones.
            if (contact.valid) {
                contactRowHolder.cellphoneView.setTextColor(getResources().getColor(R.color.default_text_color));
                contactRowHolder.nameView.setTextColor(getResources().getColor(R.color.default_text_color));
                contactRowHolder.selectedView.setVisibility(View.VISIBLE);
            } else {
                contactRowHolder.cellphoneView.setTextColor(getResources().getColor(R.color.light_text_color));
                contactRowHolder.nameView.setTextColor(getResources().getColor(R.color.light_text_color));
                contactRowHolder.selectedView.setVisibility(View.INVISIBLE);
            }

            return retval;
        }
    }
}
