/*
 * Shows the list of guests a user can pick to filter a photo feed, and lets the user toggle picks,
 * clear them, apply the filter or close. The fragment keeps no selection state of its own. In
 * onCreate it takes a PhotosFeedState from the activity-scoped PhotosFeedViewModel, and every tap
 * is passed to that state. The screen is then redrawn only from the LiveData values it observes. A
 * row tap sends the row's adapter position to toggleSelection, and the state reports the changed
 * position back so that only that row is rebound.
 */
package com.evlarix.veri.photosfeed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.photosfeed.viewmodel.PhotoFeedItem;
import com.evlarix.veri.photosfeed.viewmodel.PhotosFeedState;
import com.evlarix.veri.photosfeed.viewmodel.PhotosFeedViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FilterFragment extends Fragment {
	// Constant
	final String tag = getClass().getSimpleName();

	// View Variables
	TextView resetButton;
	Button filterButton;
	RecyclerView guestList;

	// UI Variables
	ContactAdapter adapter;

	// Non-UI Variables
	Context context;
	/**
	 * Shared with the activity and any other fragment that asks the same view model, so selection
	 * changes made here are seen there too.
	 */
	PhotosFeedState controller;

	/**************************************************************************
	 * UI Helpers
	 **************************************************************************/
	private void updateResetColor(Boolean hasSelection) {
		// Observer of getHasSelection: blue while anything is picked, gray when nothing is.
		resetButton.setTextColor(getResources().getColor(
				(hasSelection) ? R.color.main_blue : R.color.gray3));
	}

	private void applySelection(Integer index) {
		// Position reported by getChangedPosition. Only that row is rebound, and because change
		// animations are turned off in onCreateView, the icon swaps without a crossfade.
		adapter.notifyItemChanged(index);
	}

	/**************************************************************************
	 * View Listeners
	 **************************************************************************/
	private void onCloseClicked(View v) {
		controller.requestClose();
	}

	private void onFilterClicked(View v) {
		controller.applyCurrentFilter();
	}

	private void setFilterButtonVisible(Boolean hasSelection) {
		// GONE also removes the button from the layout, so it is hidden whenever the data-changed
		// value is false.
		filterButton.setVisibility((hasSelection) ? View.VISIBLE : View.GONE);
	}

	private void showGuests(List<PhotoFeedItem> guests) {
		// Replaces the whole list and redraws every row; per-row updates go through applySelection
		// instead.
		adapter.setContacts(guests);
	}

	/**************************************************************************
	 * Android Lifecycle Events
	 **************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_filter, null);

		RelativeLayout.LayoutParams topBarLayoutParams = (RelativeLayout.LayoutParams) rootView
				.findViewById(R.id.filter_top_bar).getLayoutParams();
		// Pushes the top bar below the status bar. The cast requires filter_top_bar to sit inside
		// a RelativeLayout, or it throws ClassCastException.
		topBarLayoutParams.topMargin = VeriApplication.statusBarHeight;
		this.resetButton = (TextView) rootView.findViewById(R.id.reset_button);
		this.resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the shared state is cleared here; the icons and reset color change later,
				// when the observers fire.
				controller.clearSelection();
			}
		});

		this.guestList = (RecyclerView) rootView
				.findViewById(R.id.guest_list_view);
		guestList.setLayoutManager(new LinearLayoutManager(this.getContext()));
		adapter = new ContactAdapter();
		guestList.setAdapter(this.adapter);

		// disables update animations
		if (guestList.getItemAnimator() instanceof SimpleItemAnimator)
			((SimpleItemAnimator) guestList.getItemAnimator()).setSupportsChangeAnimations(false);

		filterButton = (Button) rootView.findViewById(R.id.filter_button);
		filterButton.setOnClickListener(this::onFilterClicked);
		rootView.findViewById(R.id.close_button).setOnClickListener(
				this::onCloseClicked);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		CrashlyticLifecycleListener.attach(this);
		super.onCreate(savedInstanceState);
		// Scoped to the activity, so the state outlives this fragment's view and is the same
		// object on every re-creation within that activity.
		controller = ViewModelProviders.of(this.getActivity()).get(PhotosFeedViewModel.class).getFeedState();

		// Bind UI to Data
		controller.getPhotoItems().observe(this, this::showGuests);
		// LiveData delivers only while this fragment is at least started, which comes after
		// onCreateView, so the adapter and views already exist when these callbacks run.
		controller.getChangedPosition().observe(this, this::applySelection);
		controller.getDataChanged().observe(this, this::setFilterButtonVisible);
		controller.getHasSelection().observe(this, this::updateResetColor);

	}

	/**********************************************************************
	 * Recycler List Views
	 **********************************************************************/
	private class ContactViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		CircleImageView avatarView;
		TextView photosVideosView;
		ImageView selectedView;
		View overlayView;

		public ContactViewHolder(View v) {
			super(v);
			nameView = (TextView) v.findViewById(R.id.name_view);
			avatarView = (CircleImageView) v.findViewById(R.id.avatar_view);
			photosVideosView = (TextView) v
					.findViewById(R.id.photos_videos_view);
			selectedView = (ImageView) v.findViewById(R.id.selected_view);
			overlayView = v.findViewById(R.id.overlay_not_sharing_view);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row
					// is unbound, and that value is passed on as is.
					int index = guestList.getChildAdapterPosition(itemView);
					controller.toggleSelection(index);
				}
			});
		}

	}

	private class ContactAdapter extends RecyclerView.Adapter {
		/**
		 * Empty until the first photo-items value arrives, so the list shows zero rows before
		 * then.
		 */
		private List<PhotoFeedItem> contacts = new ArrayList<PhotoFeedItem>();
		/**
		 * Both icons are loaded once per adapter and shared by all rows.
		 */
		Drawable selectedIcon = getResources().getDrawable(
				R.drawable.contact_selected_icon);
		Drawable unselectedIcon = getResources().getDrawable(
				R.drawable.contact_unselected_icon);

		public ContactAdapter() {
		}

		@Override
		public int getItemCount() {
			return this.contacts.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView,
				int cellType) {
			// There is a single row type, and cellType does not change the layout used.
			return createContactViewHolder(parentView, cellType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindContact((ContactViewHolder) viewHolder, position);
		}

		public void bindContact(ContactViewHolder vh, int index) {
			// The index is always within 0 to size minus 1, because RecyclerView binds only
			// positions below getItemCount.
			PhotoFeedItem contactItem = this.contacts.get(index);
			vh.nameView.setText(contactItem.name);
			vh.selectedView
					.setImageDrawable(contactItem.selected ? selectedIcon
							: unselectedIcon);
			// The avatar is looked up by the item's id, so rows with equal ids show the same
			// picture.
			AppUtils.loadAvatar(getContext(), contactItem.id, vh.avatarView, 0L);
			// The overlay covers rows whose item is flagged empty and is removed otherwise,
			// because recycled rows must be reset.
			vh.overlayView.setVisibility(contactItem.empty ? View.VISIBLE
					: View.GONE);
			vh.photosVideosView.setText(contactItem.countLabel);
		}

		public void setContacts(List<PhotoFeedItem> items) {
			this.contacts = items;
			notifyDataSetChanged();
		}

		public ContactViewHolder createContactViewHolder(ViewGroup parent,
				int cellType) {
			View template = LayoutInflater.from(getContext()).inflate(
					R.layout.filter_row, null);
			return new ContactViewHolder(template);
		}
	}
}
