/*
 * Opens a new MoreActionSheet in top_container under the tag more_action_sheet, using a fragment
 * transaction from the activity's v(). An InviteActionListener bound to this listener is set on
 * the sheet.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

import androidx.fragment.app.E;

import com.evlarix.veri.R;

class ShowMoreActionSheetClickListener implements View.OnClickListener {
    final PhotosFeedActivity activity;

    ShowMoreActionSheetClickListener(PhotosFeedActivity photosFeedActivity) {
        this.activity = photosFeedActivity;
    }

    @Override
    public void onClick(View v) {
        E transaction = activity.v().a();
        MoreActionSheet inviteActionSheet = new MoreActionSheet();
        // The listener is set before the transaction, so the sheet's entries can call it as soon
        // as they are shown.
        inviteActionSheet.setListener(new InviteActionListener(this));
        transaction.a(R.id.top_container, inviteActionSheet, "more_action_sheet");
        transaction.a((String) null);
        transaction.a();
    }
}
