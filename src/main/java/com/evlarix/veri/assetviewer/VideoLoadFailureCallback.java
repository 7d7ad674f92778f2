/*
 * Error handler for a failed video load: it logs the exception message at debug level, shows the
 * generic API error toast and hides the progress bar so the viewer no longer looks busy.
 */
package com.evlarix.veri.assetviewer;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evlarix.veri.R;
import com.evlarix.veri.misc.ErrorCallback;

class VideoLoadFailureCallback extends ErrorCallback {
    final AssetViewerFragment fragment;

    VideoLoadFailureCallback(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Exception e) {
        Log.d("Utils", "Failed to load video due to error: " + e.getLocalizedMessage());
        Toast.makeText(fragment.context, fragment.context.getString(R.string.general_api_err), Toast.LENGTH_LONG).show();
        fragment.progressBar.setVisibility(View.GONE);
    }
}
