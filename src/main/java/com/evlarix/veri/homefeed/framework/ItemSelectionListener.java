/*
 * Answers the share-to-event dialog for one event: confirming asks the activity's view model to
 * select photos for that event, and cancelling tells it to cancel the upload prompt for the same
 * event.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.dialogs.ShareToSingleEventDialog;
import com.evlarix.veri.model.Event;

class ItemSelectionListener implements ShareToSingleEventDialog.ShareDialogCallback {

    final HomeActivity activity;
    final Event event;

    ItemSelectionListener(HomeActivity activity, Event event) {
        this.activity = activity;
        this.event = event;
    }

    @Override public void onConfirm() {
        activity.viewModel.selectPhotosForEvent(event);
    }

    @Override public void onCancel() {
        activity.viewModel.cancelUploadPrompt(event);
    }
}
