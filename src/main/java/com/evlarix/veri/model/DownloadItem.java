/*
 * State of one event file download: source URL, type, local file, size, and flags for in progress,
 * done or failed with a reason.
 */
package com.evlarix.veri.model;

public class DownloadItem
{
    public long timestamp;
    public String url;
    public boolean isFailed;
    public boolean isDownloading;
    public boolean isDownloaded;
    public long eventId;
    public String type;
    public String filename;
    public String localPath;
    public int size;
    public String failReason;

    @Override
    public String toString()
    {
        // Labels url as "key" and localPath as "localUrl" in log lines.
        return "Download: key: "+url+", type: "+type+", is_downloaded: "+isDownloaded+ " is_downloading: "+isDownloading+ ", ts: "+timestamp+
                ", event: "+eventId+", failed: "+isFailed+", fail reason: "+failReason+
                ", filename: "+filename +", localUrl: "+localPath+", size: "+size;
    }
}
