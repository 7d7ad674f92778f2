/*
 * Callback that receives the exception that ended a transcode.
 */
package com.evlarix.veri.transcode;

public abstract class TranscodeErrorListener {

    public abstract void onError(Exception exception);
}
