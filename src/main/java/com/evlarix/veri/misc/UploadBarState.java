/*
 * One snapshot of the upload bar: whether it shows, its state code, its text and the related event
 * id.
 */
package com.evlarix.veri.misc;

public class UploadBarState {

  public static int STATE_IN_PROGRESS = 1;
  public static int STATE_SUCCESS = 2;

  public boolean visible;
  public int state;
  public String text;
  public long eventId;

  public UploadBarState(boolean visible, int state, String text, long eventId) {
    this.visible = visible;
    this.state = state;
    this.text = text;
    this.eventId = eventId;
  }
}
