package com.evlarix.veri.photosfeed.viewmodel;

// UI row for a guest in the photos feed filter
public class PhotoFeedItem {
    public long id; // guest id
    public String name;
    /**
     * True when the guest has no photos and no videos; such rows can never become selected.
     */
    public boolean empty;
    public boolean selected;
    public String countLabel;
}
