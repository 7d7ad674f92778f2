/*
 * Holds the upload state of one photo or video as a serializable record with public fields. The
 * constructor sets only the path and capture time, so every other field starts at its Java default
 * (false, 0 or null) until something assigns it.
 */
package com.evlarix.veri.upload;

import java.io.Serializable;

public class UploadRecord implements Serializable {
    public String url;
    public long dateTaken;
    public boolean isUploaded;
    public boolean isUploading;
    public boolean isError;
    public String errorReason;
    public String userComment;
    public boolean isIgnored;
    public int attempts;
    public float latitude;
    public float longitude;
    public long updatedAt;
    public String ignoreReason;
    public String s3Key;
    public boolean isReply = false;
    public long uploadTime;
    public int assetType;   // 1 for photo, 2 for video
    public String videoFilename;
    public String uuid;
    public long sequence;

    public UploadRecord(String url, long dateTaken) {
        this.url = url;
        this.dateTaken = dateTaken;
        this.userComment = null;
    }

    /**
     * An assetType other than 1 or 2, such as the default 0, makes both checks false.
     */
    public boolean isVideo() {return assetType == 2;};
    public boolean isPhoto() {return assetType == 1;};

    @Override
    public String toString() {
        // Lists most fields for logging; attempts, updatedAt and sequence are left out.
        return "Photo-> " +
                "url: " + url + ", isUploaded: "
                + isUploaded + ", isError: " + isError
                + ", date_taken: " + dateTaken + ", is uploading: "
                + isUploading + ", user comment: " + userComment +", ignore: "
                + isIgnored + ", ignore reason: " +ignoreReason+ ", lat: " + latitude + ", lon: " + longitude+ ", s3Key: "+s3Key+ ", upload_time: "+uploadTime+
                "\nerror_reason: " + errorReason +  ", isReply?: " + isReply + ", assetType:" + assetType
                + ", videoFilename:" + videoFilename + ", uuid: " + uuid;
    }
}
