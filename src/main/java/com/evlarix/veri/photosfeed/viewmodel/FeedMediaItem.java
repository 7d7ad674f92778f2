/*
 * Plain mutable holder for one media entry's url, caption, id, creation time, size and two flags.
 */
package com.evlarix.veri.photosfeed.viewmodel;

public class FeedMediaItem {
    public String url;
    public String caption;
    public long photoId;
    public long createdAt;
    public long fileSize;
    public boolean shared;
    public boolean hidden;
}
