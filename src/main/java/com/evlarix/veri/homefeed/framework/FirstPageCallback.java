/*
 * Handles the answer to the first notifications page that the fragment's refresh requests: the
 * returned list replaces the fragment's list, then the list is redrawn and the spinner stops.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.NotificationsResponse;

import java.util.ArrayList;

class FirstPageCallback extends Callback<NotificationsResponse> {

    final NotificationsFragment fragment;

    FirstPageCallback(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onSuccess(NotificationsResponse response, Object... args) {
        fragment.notifications = response.notifications;
        // The adapter reads size and items straight from this list, so a null response list is
        // replaced by an empty one.
        if (fragment.notifications == null) {
            fragment.notifications = new ArrayList<>();
        }
        fragment.adapter.notifyDataSetChanged();
        fragment.refreshLayout.setRefreshing(false);
    }

    /**
     * On failure the spinner still stops, and the list, already cleared by refresh, stays empty.
     */
    @Override public void onError(String error) {
        fragment.refreshLayout.setRefreshing(false);
    }
}
