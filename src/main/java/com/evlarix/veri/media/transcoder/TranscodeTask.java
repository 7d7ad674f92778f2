/*
 * Receives the outcome of one transcode run and hands it to the caller's callbacks.
 * VideoTranscoder builds one per request, holding the start time, output file, source
 * ParcelFileDescriptor and both callbacks. On completion it logs the elapsed time and size, then
 * calls the result callback. On failure it logs the error, then calls the failure callback. In
 * both cases it closes the descriptor afterwards and logs, rather than throws, if closing fails.
 */
package com.evlarix.veri.media.transcoder;

import android.graphics.Point;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;

import java.io.File;
import java.io.IOException;

final class TranscodeTask implements TranscodeManager.Listener {
		final long startTimeMs;
		final TranscodeResultCallback resultCallback;
		final File outputFile;
		final ParcelFileDescriptor descriptor;
		final TranscodeCallback failureCallback;

		TranscodeTask(final long startTimeMs,
					  final TranscodeResultCallback listener, final File outputFile,
					  final ParcelFileDescriptor descriptor, final TranscodeCallback failureCallback) {
			this.startTimeMs = startTimeMs;

			this.resultCallback = listener;
			this.outputFile = outputFile;
			this.descriptor = descriptor;
			this.failureCallback = failureCallback;
		}

		@Override
		public void onProgress(double progress) {
			// nothing
		}

		@Override
		public void onCompleted(Point size) {
			final long endTime = SystemClock.uptimeMillis();
			// Elapsed uptime in milliseconds; e.g. a start of 12,000 and an end of 15,500 gives
			// 3500 ms.
			final long duration = endTime - startTimeMs;
			AppLogger.logInfo("Transcoder", " onTranscodeCompleted: Transcoding Duration: " + duration + " ms");

			if (size != null) {
				final String resolution =
						" onTranscodeCompleted: Generated video with " + size.x + ":" + size.y + " size";
				AppLogger.logInfo("Transcoder", resolution);
			} else {
				AppLogger.logInfo("Transcoder", " onTranscodeCompleted: Generated video with null size");
			}

			// The descriptor is closed right after onSuccess returns, so the callback must finish
			// using it before it returns.
			resultCallback.onSuccess(outputFile, size, descriptor);
			try {
				descriptor.close();
			} catch (IOException e) {
				AppLogger.logInfo("Transcoder", "Error while closing" + e.getLocalizedMessage());
			}
		}

		@Override
		public void onFailed(Exception e) {
			AppLogger.logInfo("Transcoder", " onTranscodeFailed: error: " + e.getLocalizedMessage());
			AppLogger.logError("Transcoder", "Error transcoding stacktrace: " + Utils.buildErrorReport(e));
			failureCallback.onFailure(e);
			try {
				descriptor.close();
			} catch (IOException ex) {
				AppLogger.logInfo("Transcoder", "Error while closing" + ex.getLocalizedMessage());
			}
		}
	}
