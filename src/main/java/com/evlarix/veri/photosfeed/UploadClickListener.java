/*
 * Handles the image picker's upload button: it counts the selected items by asset type, requests
 * the event so an analytics record can be sent once it arrives, and finishes the picker with
 * RESULT_OK.
 */
package com.evlarix.veri.photosfeed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.result.events.EventsRepository;
import com.evlarix.veri.upload.PhotoUpload;

class UploadClickListener implements View.OnClickListener {

    final ImagePickerActivity activity;

    UploadClickListener(ImagePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loadEventMedia();

        Intent intent = new Intent();

        int photos = 0;
        int videos = 0;
        // Every selected id needs an entry in itemsById, since the result is dereferenced right
        // away.
        for(long id : activity.selectedIds.keySet()) {
            PhotoUpload upload = activity.itemsById.get(id);

            // Type 2 counts as video and type 1 as photo; other types count as neither. Example: 3
            // photos, 1 video and 1 other type give totalUploads 4, not 5.
            if(upload.assetType == 2) {
                videos++;
            } else if(upload.assetType == 1){
                photos++;
            }
        }
        final int totalUploads = photos + videos;

        EventsRepository.getInstance()
                .getEvent(activity.eventId)
                .a(activity, (Event event) -> {
                    // A null event skips tracking; otherwise the record carries the launching
                    // intent's "key_source" extra and totalUploads, which is final so the lambda
                    // can capture it.
                    if(event != null) {
                        TrackedEvent.Builder builder = new TrackedEvent.Builder();
                        builder.setEventName("Upload Asset");
                        builder.setAction("manual upload");
                        builder.setActionSource(activity.getIntent().getStringExtra("key_source"));
                        builder.putProperty("userAssetsUploaded", totalUploads);

                        Analytics2.trackEvent(builder.build(), event);
                    }
                });

        // The result and finish do not depend on the event lookup's outcome.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
