/*
 * Stores a width and height and their ratio, computed once as height divided by width.
 */
package com.evlarix.veri.misc;

public class AspectRatio {

  public AspectRatio(int width, int height) {
    this.height = height;
    this.width = width;
    this.aspectRatio = (float) height / (float) width;
  }

  public int height;
  public int width;
  public float aspectRatio;

}
