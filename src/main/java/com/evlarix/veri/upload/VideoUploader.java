/*
 * Uploads pending videos from the upload database to cloud storage under a key made from the
 * account email and the item's uuid. collectReadyUploads sorts the pending items: a missing file
 * is stored as a non-retryable error and reported to the server, while an existing one is stored
 * as uploading and returned. uploadAll then starts an upload for each returned item, and its
 * callbacks store the result both through markVideoUploadResult and by saving the updated item.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.UploadItem;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoUploader {

    AppComponents appComponents;
    PhotoUploadDatabase uploadStore;
    final String tag = this.getClass().getSimpleName();

    public VideoUploader(AppComponents components, PhotoUploadDatabase uploadStore) {
        appComponents = components;
        this.uploadStore = uploadStore;
    }

    /**
     * Requires a loaded account; with email E and name U the key is "E/U.mp4".
     */
    private String buildS3Key(String filename) {
        String fromEmail = appComponents.getUserRepo().getAccount().email;
        return fromEmail + "/" + filename + ".mp4";
    }

    /**
     * The lock is this uploader object, and doWork creates a new one per run, so it orders calls
     * on the same instance only.
     */
    private synchronized List<UploadItem> collectReadyUploads(PhotoUploadDatabase uploadStore) {

        List<UploadItem> allUploadItems = uploadStore.getVideosPendingUpload();
        List<UploadItem> itemsToUpload = new ArrayList<>();

        for (final UploadItem upload : allUploadItems) {
            File file = new File(upload.url);
            if (!file.exists()) {
                // the file no longer exists for whatever reason, mark the item as failed
                VeriLog.logError(tag, "file does not exist for " + upload.url);
                upload.isError = true;
                upload.errorReason = "File no londer exist at: " + upload.url;
                // Marked as not to be retried, unlike upload errors, which stay retryable.
                upload.shouldNotRetry = true;
                uploadStore.updateVideo(upload);

                // The server is told by uuid; a failed report is not retried here.
                appComponents.getDataRepo().markVideoUnavailable(upload.uuid, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void response, Object... args) {
                        VeriLog.logInfo(tag, "successfully informed server video unavailable: " + upload.uuid+"" +
                                ", path: "+upload.url);
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            } else {
                // The key is built from the uuid, not from the file path.
                upload.s3Key = buildS3Key(upload.uuid);
                upload.uploadTime = System.currentTimeMillis();
                upload.isUploading = true;
                upload.isUploaded = false;
                upload.isError = false;
                // Saved as uploading before it is returned, so the stored state shows it in
                // progress.
                uploadStore.updateVideo(upload);
                itemsToUpload.add(upload);
            }
        }

        return itemsToUpload;
    }

    public void uploadAll() {

        List<UploadItem> itemsToUpload = collectReadyUploads(uploadStore);

        for (final UploadItem upload : itemsToUpload) {

            upload.s3Key = buildS3Key(upload.uuid);

            upload.uploadTime = System.currentTimeMillis();
            upload.isUploading = true;
            upload.isUploaded = false;
            upload.isError = false;
            uploadStore.updateVideo(upload);

            VeriLog.logInfo(tag, "Uploading file: "+upload.url + " with key: "+upload.s3Key);
            File file = new File(upload.url);

            // Realize that this takes place on a background worker thread...
            appComponents.getStorage().upload(upload.s3Key, file, 5, new CloudStorage.UploadCallback() {
                @Override
                public void onSuccess() {
                    VeriLog.logInfo(tag, " binary upload completed on " +
                            new Date(System.currentTimeMillis()).toString() + " for media: " + upload.url);
                    // Success is recorded against the item's file path, with an empty message.
                    uploadStore.markVideoUploadResult(upload.url, true, "", true);
                }

                @Override
                public void onError(String message) {
                    // The failure is stored through markVideoUploadResult and through the saved
                    // item, with shouldNotRetry false so the item stays retryable.
                    uploadStore.markVideoUploadResult(upload.url, false, message, false);
                    VeriLog.logInfo(tag, message);
                    upload.isError = true;
                    upload.errorReason = message;
                    upload.shouldNotRetry = false;
                    upload.isUploading = false;
                    uploadStore.updateVideo(upload);
                }

                @Override
                public void onRetry() {
                }
            });

            VeriLog.logInfo(tag, "Finished video upload to: " + upload.s3Key);
        }
    }
}
