/*
 * Adapts the engine's progress callback to a TranscodeManager listener and passes each value
 * through unchanged: a fraction from 0 to 1, or -1.0 when the duration is unknown.
 */
package com.evlarix.veri.media.transcoder;

import com.evlarix.veri.media.transcoder.engine.TranscodeEngine;

class ProgressForwarder implements TranscodeEngine.ProgressListener {
	final TranscodeManager owner;
	final TranscodeManager.Listener listener;

	ProgressForwarder(TranscodeManager owner, TranscodeManager.Listener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onProgress(double progress) {
		listener.onProgress(progress);
	}
}
