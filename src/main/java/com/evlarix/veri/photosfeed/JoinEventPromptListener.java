/*
 * Handles both answers to the join-event upload prompt. Each answer records an "Upload Prompt
 * Interaction" analytics event tagged with the action and the source. Confirming then also opens
 * the image picker, bounded by the event's start and end times.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.dialogs.ShareToSingleEventDialog;
import com.evlarix.veri.model.Event;

class JoinEventPromptListener implements ShareToSingleEventDialog.ShareDialogCallback {
    final PhotosFeedActivity activity;

    JoinEventPromptListener(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Upload Prompt Interaction");
        builder.putProperty("action", "select photos");
        builder.putProperty("actionSource", "join event prompt");
        Analytics2.trackEvent(builder.build(), this.activity.event);
        PhotosFeedActivity photosFeedActivity = this.activity;
        Event event = photosFeedActivity.event;
        // Start and end are multiplied by 1000. The 1000L literal makes each product a long, so
        // 3,600 becomes 3,600,000 without int overflow.
        photosFeedActivity.openImagePicker(true, true, event.startTime * 1000L, event.endTime * 1000L, "join event prompt");
    }

    @Override
    public void onCancel() {
        TrackedEvent.Builder builder = new TrackedEvent.Builder();
        builder.setEventName("Upload Prompt Interaction");
        builder.putProperty("action", "cancel");
        builder.putProperty("actionSource", "join event prompt");
        Analytics2.trackEvent(builder.build(), this.activity.event);
    }
}
