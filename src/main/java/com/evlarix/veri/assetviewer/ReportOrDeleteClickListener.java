/*
 * Click handler for the viewer's report-or-delete action on the asset at currentPos. Users who may
 * not delete that asset are sent to the report screen; all others get a delete confirmation
 * dialog.
 */
package com.evlarix.veri.assetviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.evlarix.veri.model.MediaItem;

class ReportOrDeleteClickListener implements View.OnClickListener {
    final AssetViewerFragment fragment;

    ReportOrDeleteClickListener(AssetViewerFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // With an empty list there is no current asset, so the click does nothing.
        if (!this.fragment.assetList.isEmpty()) {
            MediaItem mediaItem = fragment.assetList.get(fragment.currentPos);

            // Reports only when the asset belongs to another user and the event forbids deleting;
            // e.g. owner 7, session user 9 and canDeleteAssets false open the report screen, while
            // owning the asset or an event that allows deletion opens the dialog.
            if (mediaItem.userId != fragment.host.getSession().getUser().id && !fragment.host.getEvent().canDeleteAssets()) {  // not own asset
                long assetId = mediaItem.mediaId;
                Intent reportIntent = new Intent(fragment.context, AssetReportActivity.class);
                reportIntent.putExtra("key_asset_id", assetId);
                reportIntent.putExtra("key_user_id", mediaItem.userId);
                // The event travels as a Gson JSON string so it fits into a string extra of the
                // Intent.
                reportIntent.putExtra("key_event_json", new Gson().toJson(fragment.host.getEvent()));

                // Request code 101 lets the fragment pick out this activity's result.
                fragment.startActivityForResult(reportIntent, 101);

            } else {
                long assetId = mediaItem.mediaId;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.context);
                // Type 2 is called a video; any other type is called a photo.
                String assetType = mediaItem.type == 2 ? "video?" : "photo?";
                alertDialog.setMessage("Are you sure want to delete this " + assetType);
                alertDialog.setTitle("Delete confirmation");

                alertDialog.setPositiveButton("Delete", new DeleteConfirmListener(this, assetId, mediaItem));

                alertDialog.setNegativeButton("Cancel", null);
                alertDialog.create().show();
            }
        }
    }
}
