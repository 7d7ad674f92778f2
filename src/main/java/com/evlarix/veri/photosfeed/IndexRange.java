package com.evlarix.veri.photosfeed;

/**
 * Photo and video counts, filled in by PhotoScanner.countMedia.
 */
public class IndexRange {
    public int photoCount;
    public int videoCount;
}
