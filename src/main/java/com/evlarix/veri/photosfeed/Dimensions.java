/*
 * Plain mutable holder that pairs an int width with an int height.
 */
package com.evlarix.veri.photosfeed;

public class Dimensions {
    public int width;
    public int height;
}
