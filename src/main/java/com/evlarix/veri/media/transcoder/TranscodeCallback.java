package com.evlarix.veri.media.transcoder;

/**
 * The failure half of a transcode request. Success is reported through TranscodeResultCallback.
 */
public abstract class TranscodeCallback {
	/**
	 * Called when transcoding failed.
	 *
	 * @param e exception causing the failure.
	 */
	public abstract void onFailure(Exception e);
}
