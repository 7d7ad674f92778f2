/*
 * On a transcoding failure, marks the upload as errored and saves it through updatePhoto. The
 * stored reason is the exception's localized message prefixed by "Transcoding failure: ".
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.media.transcoder.TranscodeCallback;

class TranscodeFailureCallback extends TranscodeCallback {
    final AssetUploaderWorker worker;
    final PhotoUpload upload;
    TranscodeFailureCallback(AssetUploaderWorker assetUploaderWorker, PhotoUpload photoUpload) {
        this.worker = assetUploaderWorker;
        this.upload = photoUpload;
    }

    @Override
    public void onFailure(Exception exc) {
        AppLogger.logInfo("AssetUploaderWorker", " BlockTranscodeFailure: " + exc.getLocalizedMessage());
        upload.error = true;
        upload.errorReason = "Transcoding failure: " + exc.getLocalizedMessage();
        worker.mediaDatabase.updatePhoto(upload);
        // In manual mode a failed item still counts as completed, so the progress count advances
        // for failures too.
        if (worker.manualUpload) {
            worker.completedManualUploads++;
            worker.updateManualUploadProgress();
        }
    }
}
