package com.evlarix.veri.photosfeed;

/**
 * A mutable pair of ints; nothing here checks that start does not exceed end.
 */
public class IndexRange {
    public int start;
    public int end;
}
