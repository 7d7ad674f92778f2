package com.evlarix.veri.assetviewer;

import android.net.Uri;
import android.view.View;

import com.evlarix.veri.misc.ShareUtils;
import com.evlarix.veri.model.MediaItem;
import com.evlarix.veri.photosfeed.UriCallback;

/**
 * When the video URI is ready, copies the video for sharing, opens the share with a video MIME
 * type and hides the progress bar.
 */
class ShareVideoCallback extends UriCallback {
    final AssetViewerFragment fragment;
    final MediaItem asset;
    final String title;

    ShareVideoCallback(AssetViewerFragment fragment, MediaItem asset, String title) {
        this.fragment = fragment;
        this.asset = asset;
        this.title = title;
    }

    @Override
    public void onUriReady(Uri uri) {
        Uri shareUri = ShareUtils.copyVideoForSharing(fragment.context, uri, asset);
        fragment.shareAsset("video/*", this.title, shareUri, asset);
        fragment.progressBar.setVisibility(View.GONE);
    }
}
