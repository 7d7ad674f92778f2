/*
 * Serializable record of one media item in the upload queue: its path, timestamps, status flags,
 * location, storage key and identifiers. The transcode and upload callbacks fill in its fields and
 * save it through the upload database.
 */
package com.evlarix.veri.upload;

import java.io.Serializable;

public class PhotoUpload implements Serializable {
    public boolean isReply = false;

    public String url;
    public long dateTaken;
    public long modifiedTime;
    public long createdTime;
    public boolean uploaded;
    public boolean error;
    public String errorReason;
    public boolean uploading;
    public String userComment;
    public boolean ignored;
    public String ignoreReason;
    public int state;
    /**
     * 1 marks a photo and 2 a video, per isPhoto and isVideo; any other value is neither.
     */
    public int assetType;
    public String videoFilename;
    public float latitude;
    public float longitude;
    /**
     * Set by TranscodeSuccessCallback from the worker's buildUploadPath, and used as the key the
     * file is uploaded to.
     */
    public String s3Key;
    public String uuid;
    /**
     * Milliseconds since the epoch, stamped when the key is built, just before the upload starts.
     */
    public long uploadTime;

    // constructor
    public PhotoUpload(String url, long dateTaken) {
        // Only the url and capture date are set; every other field keeps its Java default of
        // false, zero or null until filled in.
        this.url = url;
        this.dateTaken = dateTaken;
        this.userComment = null;
    }

    public boolean isPhoto() {
        return assetType == 1;
    }

    public boolean isVideo() {
        return assetType == 2;
    }

    @Override
    public String toString() {
        return "Photo-> url: " + url +
                ", isUploaded: " + uploaded +
                ", isError: " + error +
                ", date_taken: " + dateTaken +
                ", is uploading: " + uploading +
                ", user comment: " + userComment +
                ", ignore: " + ignored +
                ", ignore reason: " + ignoreReason +
                ", lat: " + latitude +
                ", lon: " + longitude +
                ", s3Key: " + s3Key +
                ", upload_time: " + uploadTime +
                "\nerror_reason: " + errorReason +
                ", isReply?: " + isReply +
                ", assetType:" + assetType +
                ", videoFilename:" + videoFilename +
                ", uuid: " + uuid;
    }
}
