/*
 * Handles the result of the delete request sent by DeleteConfirmListener, reaching the fragment
 * through that listener and its ReportOrDeleteClickListener parent.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;

class DeleteAssetCallback extends Callback<Void> {
    final DeleteConfirmListener parent;

    DeleteAssetCallback(DeleteConfirmListener parent){
        this.parent = parent;
    }

    @Override
    public void onError(String err) {
        // The right button was disabled when the request went out; enabling it again on failure
        // lets the user retry.
        this.parent.parent.fragment.rightButton.setEnabled(true);
    }

    @Override
    public void onSuccess(Void result, Object... extra) {
        parent.parent.fragment.rightButton.setEnabled(true);
        AppLogger.logInfo(parent.parent.fragment.logTag,"Deleted asset: " + parent.asset + " with success");
        parent.parent.fragment.trackAssetEvent(parent.asset, "delete");

        // Removes the asset from the host by its id first, then closes the viewer.
        parent.parent.fragment.host.removeAsset(parent.assetId);
        parent.parent.fragment.dismissViewer();
    }
}
