/*
 * Starts a download of the current asset through the viewer fragment. When write-storage
 * permission is denied, it first asks the host for it, and the StoragePermissionCallback calls
 * downloadAsset when the host invokes it.
 */
package com.evlarix.veri.assetviewer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

class DownloadClickListener implements View.OnClickListener {
    final AssetViewerFragment fragment;

    DownloadClickListener(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Only an explicit PERMISSION_DENIED takes the request path; a granted check downloads at
        // once.
        if (ContextCompat
                .checkSelfPermission(fragment.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            fragment.host.requestStoragePermission(new StoragePermissionCallback(this));
        } else {
            fragment.downloadAsset();
        }
    }
}
