/*
 * Positive-button handler of the delete confirmation dialog: it sends the delete request for the
 * chosen asset and passes the outcome to DeleteAssetCallback.
 */
package com.evlarix.veri.assetviewer;

import android.content.DialogInterface;

import com.evlarix.veri.model.MediaItem;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ReportOrDeleteClickListener parent;
    final long assetId;
    final MediaItem asset;

    DeleteConfirmListener(ReportOrDeleteClickListener parent, long assetId, MediaItem asset){
        this.parent = parent;
        this.assetId = assetId;
        this.asset = asset;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Disabled before the request so the delete cannot be fired again while pending;
        // DeleteAssetCallback enables it again on success or error.
        this.parent.fragment.rightButton.setEnabled(false);
        this.parent.fragment.dataManager.getAssetService().deleteAsset(assetId, new DeleteAssetCallback(this));
    }
}
