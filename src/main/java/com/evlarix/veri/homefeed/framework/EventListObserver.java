/*
 * Observer for the home feed's list of feed items: each emitted list is logged, pushed into the
 * activity's event adapter, and ends the activity's refresh state.
 */
package com.evlarix.veri.homefeed.framework;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.evlarix.veri.home.viewmodel.HomeFeedViewModel;

import java.util.List;

class EventListObserver implements Observer<List<HomeFeedViewModel.FeedItem>> {

    final HomeActivity activity;

    EventListObserver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override public void onChanged(List<HomeFeedViewModel.FeedItem> eventFeed) {
        Log.i("HomeActivity", "onChanged events: " + eventFeed);
        activity.eventAdapter.setEvents(eventFeed);
        // The activity's flag and the visible swipe spinner are both reset, so they agree once
        // data has arrived.
        activity.refreshing = false;
        activity.swipeRefresh.setRefreshing(false);
    }
}
