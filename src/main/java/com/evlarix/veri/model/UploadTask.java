package com.evlarix.veri.model;

import java.io.Serializable;

/**
 * Fields not set by the three-argument constructor keep Java defaults: false, 0 or null.
 */
public class UploadTask implements Serializable
{
    public String key;
    public long queuedTime;
    public long updatedTime;
    public long dateTaken;
    public long uploadTime;
    public boolean uploaded;
    public boolean error;
    public boolean uploading;
    public String errorReason;
    public String s3Key;
    public String videoFilename;
    public String uuid;
    public boolean shouldNotRetry;

    public UploadTask(String key, long dateTaken, String uuid)
    {
        this.key = key;
        this.dateTaken = dateTaken;
        this.uuid = uuid;
    }

    /**
     * The no-argument constructor leaves every field at its default.
     */
    public UploadTask() {}

    @Override
    public String toString()
    {
        return "UploadObject-> key: "+key+", isUploaded: "+uploaded+", isError: "+error+", shouldNotRetry: "+shouldNotRetry+", date_taken: "+dateTaken+
                ", is uploading: "+uploading+", queued_time: "+queuedTime+", errorReason: "+errorReason+ ", s3Key: "+s3Key+", upload_time: "+uploadTime +
                "\n, videoFilename:"+videoFilename + ", uuid: "+uuid;
    }
}
