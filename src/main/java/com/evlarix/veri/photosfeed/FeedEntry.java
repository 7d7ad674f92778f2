/*
 * Holds an integer view type together with an untyped payload object.
 */
package com.evlarix.veri.photosfeed;

public class FeedEntry {

    public int viewType;
    public Object payload;

}
