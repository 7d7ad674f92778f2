/*
 * First step of sharing an image: when run, it starts downloading the asset's stored file, and
 * ShareDownloadListener carries the result and the kept title on to the share step.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.Utils;
import com.evlarix.veri.model.MediaItem;
import com.evlarix.veri.storage.StorageClient;

class ShareDownloadRunnable implements Runnable {
    final AssetViewerFragment fragment;
    final MediaItem asset;
    /**
     * Passed unchanged to the fragment's shareAsset at the end of the flow.
     */
    final String title;

    ShareDownloadRunnable(AssetViewerFragment fragment, MediaItem asset, String title){
        this.fragment = fragment;
        this.asset = asset;
        this.title = title;
    }

    @Override
    public void run() {
        StorageClient storageClient = this.fragment.host.getStorageClient();
        String s3Key = Utils.getAssetFileName(this.asset);
        storageClient.download("lumio-images", s3Key, new ShareDownloadListener(this));
    }
}
