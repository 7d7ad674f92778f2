package com.evlarix.veri.model;

/**
 * This is a plain holder without Gson names. toString lists every field on one line.
 */
public class Download
{
    public long timestamp;
    public String key;
    public boolean failed;
    public boolean downloading;
    public boolean downloaded;
    public long eventId;
    public String type;
    public String filename;
    public String localUrl;
    public int size;
    public String failReason;

    @Override
    public String toString()
    {
        return "Download: key: "+key+", type: "+type+", is_downloaded: "+downloaded+ " is_downloading: "+downloading+ ", ts: "+timestamp+
                ", event: "+eventId+", failed: "+failed+", fail reason: "+failReason+
                ", filename: "+filename +", localUrl: "+localUrl+", size: "+size;
    }
}
