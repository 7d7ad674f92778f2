/*
 * Handles a tap on the rate-app cell. It clears hasHeaderCell, marks the event's review state as
 * dismissed and saves it through accountApi, shows ReviewPopupDialog, and finally rebuilds the
 * adapter items.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

import androidx.fragment.app.o;

import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.dialogs.ReviewPopupDialog;
import com.evlarix.veri.model.ReviewState;

class RateAppClickListener implements View.OnClickListener {
    final PhotosFeedActivity.FeedAdapter feedAdapter;

    RateAppClickListener(PhotosFeedActivity.FeedAdapter feedAdapter) {
        this.feedAdapter = feedAdapter;
    }

    @Override
    public void onClick(View v) {
        // dismiss & show the rate app popup
        feedAdapter.activity.hasHeaderCell = false;
        AccountApi accountApi = feedAdapter.activity.accountApi;
        // The review state is fetched for this event's id, changed in place, then passed back to
        // saveEventReviewState.
        ReviewState reviewState = accountApi.getEventReviewState(feedAdapter.activity, feedAdapter.activity.event.eventId);
        reviewState.dismissed = true;
        feedAdapter.activity.accountApi.saveEventReviewState(feedAdapter.activity, reviewState);
        o supportFragmentManager = feedAdapter.activity.v();
        // The dialog gets the event, the decor view's current system UI visibility flags, and
        // field a of the account, and is shown under the tag rate_app_fragment.
        ReviewPopupDialog.newInstance(feedAdapter.activity.event, feedAdapter.activity.getWindow().getDecorView().getSystemUiVisibility(), feedAdapter.activity.accountApi.getAccount().a).a(supportFragmentManager, "rate_app_fragment");
        feedAdapter.rebuildItems();
    }
}
