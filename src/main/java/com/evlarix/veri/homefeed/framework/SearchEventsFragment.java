/*
 * Runs an event search inside HomeActivity's search drawer. Each edit in the search field is
 * passed to SearchViewModel as the query, and a search runs only on the keyboard search action or
 * Enter. The view model's result state sets the field text, the tip and the no-results label, and
 * fills the list. Its loading flag shows or hides the progress bar. Tapping a result card hands
 * the event to the activity-scoped HomeFeedViewModel. The host must be HomeActivity, because both
 * the back button and view model creation cast to it.
 */
package com.evlarix.veri.homefeed.framework;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.LifecycleOwner;

import com.squareup.picasso.Picasso;
import com.evlarix.veri.R;
import com.evlarix.veri.homefeed.settings.HomeFeedViewModel;
import com.evlarix.veri.homefeed.settings.SearchViewModel;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.viewmodel.BaseFragment;
import com.evlarix.veri.viewmodel.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class SearchEventsFragment extends BaseFragment {

    final String tag = getClass().getSimpleName();

    ListView resultsListView;
    ResultsAdapter resultsAdapter;
    EditText searchText;
    TextView tipText;
    View progressBar;
    View noResultsText;

    /**
     * Binds SearchItem entries to event cards that the ListView recycles; the list is replaced as
     * a whole by setItems and never edited in place.
     */
    private class ResultsAdapter extends BaseAdapter {

        List<SearchViewModel.SearchItem> items = new ArrayList<>();

        /**
         * Swaps the list reference and calls notifyDataSetChanged so the ListView asks getCount
         * and getView again; the list must not be null, since getCount calls size on it.
         */
        public void setItems(List<SearchViewModel.SearchItem> items) {
            this.items = items;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The holder and the click listener are created only when a card is first inflated; a
            // recycled convertView already carries both.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.event_card_layout, null);

                final ViewHolder holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.event_title_tv);
                holder.infoText = (TextView) convertView.findViewById(R.id.event_info_tv);
                holder.joinButton = (TextView) convertView.findViewById(R.id.join_button);
                holder.assetCountText = (TextView) convertView.findViewById(R.id.asset_count_tv);
                holder.backgroundImage = (ImageView) convertView.findViewById(R.id.bg_image_view);

                // These three card controls are hidden once at inflation, and nothing here shows
                // them again, so recycled cards stay without them.
                convertView.findViewById(R.id.extend_button).setVisibility(View.GONE);
                convertView.findViewById(R.id.edit_event_button).setVisibility(View.GONE);
                convertView.findViewById(R.id.close_button).setVisibility(View.GONE);

                convertView.setTag(holder);

                final View card = convertView;
                // The listener reads holder.event at tap time instead of capturing an event now,
                // so after recycling it selects the event bound most recently.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A disabled view gets no clicks, so repeated taps within 2000 ms produce
                        // a single onEventSelected call.
                        card.setEnabled(false);
                        card.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                card.setEnabled(true);
                            }
                        }, 2000L);

                        // ViewModelProviders.of(getActivity()) returns the HomeFeedViewModel
                        // instance shared across the activity, so the selection, tagged "search",
                        // goes there rather than to this fragment's view model.
                        ViewModelProviders.of(getActivity()).get(HomeFeedViewModel.class).onEventSelected(holder.event, "search");
                    }
                });
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            SearchViewModel.SearchItem item = items.get(position);
            // Storing the event on the holder is what lets the listener built at inflation act on
            // the row now shown.
            holder.event = item.event;
            holder.joinButton.setText(item.actionLabel);
            holder.assetCountText.setText(item.photoCountLabel);
            holder.infoText.setText(item.timeRange);
            holder.titleText.setText(item.title);
            // Picasso shows the default event image until the URL loads, then scales the image to
            // the view's bounds with a center crop.
            Picasso.with(getContext()).load(item.imageUrl)
                    .placeholder(R.drawable.event_default_image).fit().centerCrop()
                    .into(holder.backgroundImage);

            return convertView;
        }

        private class ViewHolder {
            public TextView titleText, infoText, joinButton, assetCountText;
            public Event event;
            public ImageView backgroundImage;
        }
    }

    private void applyState(SearchViewModel.SearchState state) {
        // setText also fires the TextWatcher below, so the state's own query is passed back to
        // setQuery; the cursor then moves to the end so typing continues after the restored text.
        searchText.setText(state.query);
        searchText.setSelection(searchText.getText().length());
        tipText.setVisibility(state.showTip ? View.VISIBLE : View.GONE);
        noResultsText.setVisibility(state.empty ? View.VISIBLE : View.GONE);
        resultsAdapter.setItems(state.items);
    }

    /**
     * Takes the boxed Boolean straight from LiveData, so the value must be non-null to unbox.
     */
    private void setProgressVisible(Boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_layout, null);
        resultsListView = (ListView) view.findViewById(R.id.search_results_list_view);
        resultsAdapter = new ResultsAdapter();
        progressBar = view.findViewById(R.id.progress_bar);

        resultsListView.setAdapter(resultsAdapter);
        // The cast requires the host activity to be HomeActivity.
        view.findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).closeSearchDrawer();
            }
        });

        searchText = (EditText) view.findViewById(R.id.search_text);
        noResultsText = view.findViewById(R.id.no_results_text);
        tipText = (TextView) view.findViewById(R.id.tip_text);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on a hardware Enter key event or the keyboard's search action;
                // returning false leaves the event to the default handling as well.
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH))) {
                    ((SearchViewModel) viewModel).search();
                }
                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every change to the text becomes the view model's query, but no search starts here;
            // that waits for the editor action above.
            @Override
            public void afterTextChanged(Editable s) {
                ((SearchViewModel) viewModel).setQuery(s.toString());
            }
        });

        return view;
    }

    public SearchViewModel createViewModel() {
        // Builds the view model from the host HomeActivity's components, so it cannot be created
        // under any other activity.
        return new SearchViewModel(((HomeActivity) getActivity()).getComponents());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onViewModelReady(SearchViewModel viewModel, LifecycleOwner owner) {
        // Observers are bound to the view lifecycle, not the passed owner, so they stop when the
        // view is destroyed and are not doubled when it is recreated.
        viewModel.getResultState().observe(getViewLifecycleOwner(), s -> applyState(s));
        viewModel.getLoading().observe(getViewLifecycleOwner(), b -> setProgressVisible(b));
    }

    @Override
    public void onViewModelReady(BaseViewModel viewModel, LifecycleOwner owner) {
        // Casts to the typed overload; this assumes the view model came from newViewModel.
        onViewModelReady((SearchViewModel) viewModel, owner);
    }

    public BaseViewModel newViewModel() {
        // Returns the SearchViewModel built by createViewModel; the casts of viewModel in this
        // class expect that type.
        return createViewModel();
    }

    /**
     * Forwards to the view model; any state it then emits reaches the screen through applyState.
     */
    public void clearSearch() {
        ((SearchViewModel) viewModel).clearSearch();
    }
}
