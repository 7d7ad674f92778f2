/*
 * Holds one snapshot of upload progress for the upload bar: whether the bar shows, whether the
 * upload is active or done, the text to display and a timestamp.
 */
package com.evlarix.veri.misc;

public class UploadState {
    public static int STATE_ACTIVE = 1;
    public static int STATE_DONE = 2;

    public boolean visible;
    public int state;
    public String message;
    public long timestamp;

    public UploadState(boolean visible, int state, String message, long timestamp) {
        this.visible = visible;
        this.state = state;
        this.message = message;
        this.timestamp = timestamp;
    }
}
