/*
 * Runs event searches and exposes the outcome as a single SearchState object, set again on
 * resultState after each change. setQuery stores the trimmed text and search sends it, with
 * canSearch allowing one request at a time. Results are ordered with accepted states 0 and 2
 * first, turned into SearchItem rows on a background thread, and applied on the main thread.
 * clearSearch resets the state and brings back the tip, which also makes results still in flight
 * be dropped.
 */
package com.evlarix.veri.homefeed.settings;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MediatorLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.viewmodel.BaseViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SearchViewModel extends BaseViewModel {

  public class SearchItem {
    public String title;
    public String timeRange;
    public String actionLabel;
    public String photoCountLabel;
    public String imageUrl;
    public Event event;
  }

  public class SearchState {
    public boolean empty;
    public boolean showTip;
    public String query;
    public List<SearchItem> items = new ArrayList<>();
  }

  private MediatorLiveData<SearchState> resultState = new MediatorLiveData<>();
  private SearchState searchState ;
  /**
   * False while a request is in flight; it is reset on both success and error.
   */
  boolean canSearch;

  public SearchViewModel(AppComponents appContext) {
    super(appContext);
    canSearch = true;
    searchState = new SearchState();
    // showTip is true only before the first search and after clearSearch; search() sets it false
    // once a request goes out.
    searchState.showTip = true;
  }

  public void setQuery(String query) {
    // A null query throws NullPointerException here because trim is called on it.
    searchState.query = query.trim();
  }

  public void clearSearch() {
    searchState.query = "";
    searchState.showTip = true;
    searchState.items = new ArrayList<>();
    searchState.empty = false;
    resultState.setValue(searchState);
  }

  public void search() {
    // Calls made while a search is pending, or with a null or empty query, do nothing.
    if (!canSearch || searchState.query == null || searchState.query.isEmpty()) return;
    canSearch = false;
    getLoading().setValue(true);
    searchState.showTip = false;
    resultState.setValue(searchState);
    appContext.getDataRepo().searchEvents(searchState.query, true, new Callback<List<Event>>() {

      private void applyResults(List<Event> events) {
        List<Event> allEvents = new ArrayList<>();
        List<Event> hostedAndInvitedEvents = new ArrayList<>();
        List<Event> guestEvents = new ArrayList<>();
        List<SearchItem> results = new ArrayList<>();
        // A null list produces no rows, so the result is applied with empty = true.
        if (events != null) {
          for (Event e : events) {
            // States 0 and 2 go first and every other state follows, each group keeping its input
            // order. For example, events in states 1, 0, 3, 2 come out as the 0 and 2 events, then
            // the 1 and 3 events.
            if (e.accepted == 0 || e.accepted == 2) {
              hostedAndInvitedEvents.add(e);
            } else {
              guestEvents.add(e);
            }
          }
          allEvents.addAll(guestEvents);
          allEvents.addAll(0, hostedAndInvitedEvents);

          for (Event ev : allEvents) {
            TimeZone tz = TimeZone.getTimeZone(ev.timeZone);
            SearchItem item = new SearchItem();
            item.title = ev.name;
            item.actionLabel = ev.accepted == 1 ? "Open" : "Join";
            item.photoCountLabel = ev.assetCount > 0 ? (ev.assetCount + " photos & videos") : "No photos yet";
            item.imageUrl = AppUtils.getEventImageUrl(ev.id, ev.updatedAt);

            String timeText;
            // Upcoming events show their start date and time, ended events their date range, and
            // live events when sharing started.
            if (AppUtils.isUpcoming(ev)) {
              timeText = AppUtils.formatDate(tz, ev.startTime) + " at " + AppUtils.formatTimeOfDay(tz, ev.startTime);
            } else if (!AppUtils.isLive(ev)) {
              timeText = AppUtils.formatDateRangeShort(tz, ev.startTime, ev.endTime);
            } else {
              timeText = "Sharing started " + AppUtils.formatDate(tz, ev.startTime) + " at " + AppUtils.formatTimeOfDay(tz, ev.startTime);
            }
            item.timeRange = timeText;

            item.event = ev;
            results.add(item);
          }
        }
        // This runs on a background thread, so results are applied on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
          canSearch = true;
          getLoading().setValue(false);
          // If clearSearch ran while the request was in flight, the results are dropped, though
          // canSearch and loading have already been reset above.
          if (searchState.showTip) return;
          searchState.items = results;
          searchState.empty = results.isEmpty();
          resultState.setValue(searchState);
        });
      }

      @Override
      public void onSuccess(List<Event> events, Object... args) {
        AsyncTask.execute(() -> applyResults(events));
      }

      @Override
      public void onError(String err) {
        canSearch = true;
        getLoading().setValue(false);
        getMessages().setValue(new com.evlarix.veri.viewmodel.Event<>("Oops! Something went wrong. Please try again later."));
      }
    });
  }

  public MediatorLiveData<SearchState> getResultState() {
    return resultState;
  }

}
