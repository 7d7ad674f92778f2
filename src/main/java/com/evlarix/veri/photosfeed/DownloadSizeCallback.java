/*
 * Sums the byte sizes of all assets in a response and then downloads them. Totals at or below the
 * limit go straight to PhotosFeedActivity.downloadAll. Larger totals first show a dialog whose Yes
 * button passes the same response and total to ConfirmDownloadClickListener.
 */
package com.evlarix.veri.photosfeed;

import android.app.AlertDialog;
import android.widget.Toast;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.AssetsResponse;
import com.evlarix.veri.model.MediaItem;

class DownloadSizeCallback extends Callback<AssetsResponse> {
    final PhotosFeedActivity activity;

    DownloadSizeCallback(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(AssetsResponse response, Object... args) {
        // The sum is kept in a long, so totals past about 2.1 GB don't wrap around as they would
        // in an int.
        long totalSize = 0;
        for (MediaItem mediaItem : response.assets) {
            totalSize += (long) mediaItem.size;
        }
        // Decimal megabytes with integer division, so 1,499,999,999 bytes logs as 1499 MB.
        AppLogger.logInfo("PhotosFeedActivity", "total download will be " + (totalSize / 1000000) + " MB");
        // ask for confirmation before downloading more than 1 GB
        if (totalSize > 1000000000) {
            // The test is strict, so a total of exactly 1,000,000,000 bytes downloads without
            // asking.
            AppLogger.logInfo("PhotosFeedActivity", "Download is over 1 gb");
            String formatFileSize = PhotosFeedActivity.formatFileSize(this.activity, totalSize);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage("Wait! It is going to take " + formatFileSize + " of space to download this entire gallery. Are you sure you want to proceed?");
            builder.setPositiveButton("Yes", new ConfirmDownloadClickListener(this, response, totalSize));
            // With a null listener, Cancel only dismisses the dialog and nothing is downloaded.
            builder.setNegativeButton("Cancel", null);
            builder.show();
            // The return stops the direct download below from also running while the dialog is
            // open.
            return;
        }
        PhotosFeedActivity.downloadAll(this.activity, response.assets, totalSize);
    }

    @Override
    public void onError(String msg) {
        Toast.makeText(this.activity, this.activity.getString(R.string.general_api_err), 1).show();
    }
}
