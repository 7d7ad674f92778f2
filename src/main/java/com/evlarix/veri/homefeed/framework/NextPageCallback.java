/*
 * Handles each later page of notifications that scrolling requests: the results are appended to
 * the fragment's list and the list is redrawn.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.NotificationsResponse;

class NextPageCallback extends Callback<NotificationsResponse> {

    final NotificationsFragment fragment;

    NextPageCallback(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onSuccess(NotificationsResponse response, Object... args) {
        fragment.notifications.addAll(response.notifications);
        fragment.adapter.notifyDataSetChanged();
        // An empty page turns paging off, so onScroll requests nothing more until refresh sets
        // allowPaging back to true.
        if (response.notifications.size() == 0) {
            VeriLog.logInfo(fragment.logTag, "allowPaging set to false, last query returned: " + response.notifications.size() + " results");
            fragment.allowPaging = false;
        }
        fragment.refreshLayout.setRefreshing(false);
    }

    /**
     * On error allowPaging is left as it was and the spinner stops, so the next scroll near the
     * end asks again with the same offset.
     */
    @Override public void onError(String error) {
        fragment.refreshLayout.setRefreshing(false);
    }

}
