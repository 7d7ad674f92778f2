/*
 * Takes a finished transcode and starts its upload. It builds the storage key from the upload's
 * fields, the upload mode, the profile and output names, the transcoder's Point and the options
 * list, stamps uploadTime and saves the record. It then uploads the file with a
 * LowResUploadCallback that reads this object's worker, upload and extraOptions.
 */
package com.evlarix.veri.upload;

import android.graphics.Point;
import android.os.ParcelFileDescriptor;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.media.transcoder.TranscodeResultCallback;

import java.io.File;
import java.util.List;

class TranscodeSuccessCallback extends TranscodeResultCallback {
    final AssetUploaderWorker worker;
    final PhotoUpload upload;
    final UploadMode spec;
    final String profileName;
    final String outputName;
    final List extraOptions;

    TranscodeSuccessCallback(AssetUploaderWorker assetUploaderWorker, PhotoUpload photoUpload, UploadMode assetSpec, String str, String str2, List options) {
        this.worker = assetUploaderWorker;
        this.upload = photoUpload;
        this.spec = assetSpec;
        this.profileName = str;
        this.outputName = str2;
        this.extraOptions = options;
    }

    @Override
    public void onSuccess(File file, Point point, ParcelFileDescriptor parcelFileDescriptor) {
        AppLogger.logInfo("AssetUploaderWorker", "Transcoded file to: " + file.getPath());
        UploadMode mode = spec;
        String resolution = profileName;
        String extension = outputName;
        // The Point's x and y from the transcoder go into the key along with the other values.
        upload.s3Key = worker.buildUploadPath(upload.url, upload.assetType,
                upload.dateTaken, mode, upload.uuid, point.x, point.y, resolution, extension, extraOptions);
        upload.uploadTime = System.currentTimeMillis();
        // The record is saved with its new key before the upload starts, so the key is stored
        // whatever the upload's outcome.
        worker.mediaDatabase.updatePhoto(upload);
        AppLogger.logInfo("FileUploader", "Trying to upload video: " + file.getAbsolutePath() + " to key: " + upload.s3Key);
        worker.appComponent.getSessionRepo().upload(upload.s3Key, file, 2, new LowResUploadCallback(this));
        // Manual progress is counted here, right after upload is called, rather than in
        // LowResUploadCallback.
        if (worker.manualUpload) {
            worker.completedManualUploads++;
            worker.updateManualUploadProgress();
        }
    }
}
