/*
 * On a successful deleted-assets response, gathers the picker's selected uploads and starts a
 * ManualUploadTask with them, the response's deletedAssets, the event's name and id, the upload
 * database, the repository and the account's user id. On error it only shows a short toast with
 * the general API error string.
 */
package com.evlarix.veri.photosfeed;

import android.os.AsyncTask;
import android.widget.Toast;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.DeletedAssetsResponse;
import com.evlarix.veri.upload.PhotoUpload;
import com.evlarix.veri.upload.UploadDatabase;

import java.util.ArrayList;
import java.util.List;

class UploadTask extends Callback<DeletedAssetsResponse> {

    final ImagePickerActivity activity;

    UploadTask(ImagePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(DeletedAssetsResponse response, Object... args) {
        List<PhotoUpload> uploads = new ArrayList();

        // List order follows the iteration order of selectedIds' keys.
        for(long id : activity.selectedIds.keySet()) {
            uploads.add(activity.itemsById.get(id));
        }

        AppLogger.logInfo(activity.TAG, "starting manual upload task with " + uploads.size() + " assets");

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing on the default serial executor; getAccount() must return an account here, since
        // its userId is read.
        new ManualUploadTask(
                activity.getApplicationContext(),
                activity.eventName,
                activity.eventId,
                UploadDatabase.getInstance(activity.getApplicationContext()),
                activity.serviceLocator.getDbRepo(),
                uploads,
                response.deletedAssets,
                activity.serviceLocator.getUserRepo().getAccount().userId)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onError(String message) {
        Toast.makeText(activity, activity.getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
    }
}
