/*
 * Mutable row model that SelectionTracker fills from one participant for display.
 */
package com.evlarix.veri.photosfeed.viewmodel;

public class FeedItem {
    public String title;
    public String subtitle;

    public boolean empty;
    public boolean selected;
    /**
     * Holds the participant's id, not a photo's.
     */
    public long photoId;
}
