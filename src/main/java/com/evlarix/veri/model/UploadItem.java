/*
 * Serializable record of one queued upload: its key, times, status flags, error text, storage key
 * and video file name.
 */
package com.evlarix.veri.model;

import java.io.Serializable;

/**
 * Fields not set by the three-argument constructor keep Java defaults: false, 0 or null.
 */
public class UploadItem implements Serializable
{
    public long id;
    public String url;
    public long queuedTime;
    public long updatedTime;
    public long dateTaken;
    public long uploadTime;
    public boolean isUploaded;
    public boolean isError;
    public boolean isUploading;
    public String errorReason;
    public String s3Key;
    public String videoFilename;
    public String uuid;
    public boolean shouldNotRetry;

    /**
     * The key is stored in url, and the queue time is taken from the wall clock when the object is
     * built.
     */
    public UploadItem(String key, long dateTaken, String uuid)
    {
        this.url = key;
        this.dateTaken = dateTaken;
        this.uuid = uuid;
        this.queuedTime = System.currentTimeMillis();
    }

    /**
     * The no-argument constructor leaves every field at its default.
     */
    public UploadItem() {}

    @Override
    public String toString()
    {
        // Prints every field except id and updatedTime; the "\n" breaks the output over two lines.
        return "UploadObject-> key: "+url+", isUploaded: "+isUploaded+", isError: "+isError+", shouldNotRetry: "+shouldNotRetry+", date_taken: "+dateTaken+
                ", is uploading: "+isUploading+", queued_time: "+queuedTime+", errorReason: "+errorReason+ ", s3Key: "+s3Key+", upload_time: "+uploadTime +
                "\n, videoFilename:"+videoFilename + ", uuid: "+uuid;
    }
}
