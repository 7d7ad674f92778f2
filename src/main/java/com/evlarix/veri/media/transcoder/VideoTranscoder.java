package com.evlarix.veri.media.transcoder;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.media.transcoder.format.FormatStrategyFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

/**
 * Early failures (output path, opening the input) call fail_callback on the caller's thread and
 * return.
 */
public class VideoTranscoder {
	/**
	 * Starts transcoding of a single media file into an mp4 file in the cache directory.
	 *
	 * @param context Any context
	 * @param data_uri Location of a file
	 * @param result_listener Callback for completion
	 * @param fail_callback Callback for failure
	 */
	public static void transcode(final Context context, final Uri data_uri,
								 final TranscodeResultCallback result_listener, TranscodeCallback fail_callback) {

		/* create the output file */
		final File outputFile;
		try {
			final String parent = context.getCacheDir() + File.separator + "transcoded_vids";
			new File(parent).mkdirs();
			long tMillis = SystemClock.uptimeMillis();
			// The name comes from uptime in milliseconds, e.g. fla_123456.mp4 under
			// cacheDir/transcoded_vids.
			outputFile = new File(parent, "fla_" + tMillis + ".mp4");
		} catch (Exception e) {
			AppLogger.logInfo("Transcoder", "Failed to create temporary file." + e.getLocalizedMessage());
			fail_callback.onFailure(e);
			return;
		}

		/* get the file descriptor from the original media file */
		final ContentResolver resolver = context.getContentResolver();
		final ParcelFileDescriptor parcelFileDescriptor;
		try {
			// Opened read-only. From here the TranscodeTask owns it and closes it when the job
			// ends.
			parcelFileDescriptor = resolver.openFileDescriptor(data_uri, "r");
		} catch (FileNotFoundException e) {
			AppLogger.logInfo("Transcoder", "Could not open '" + data_uri + "'" + e.getLocalizedMessage());
			fail_callback.onFailure(e);
			return;
		}

		/* assemble a new set of data to be used */
		final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		final int preset_timeout;
		final long startTimeMillis = SystemClock.uptimeMillis();

		TranscodeTask listener = new TranscodeTask(startTimeMillis, result_listener, outputFile,
				parcelFileDescriptor, fail_callback);

		// Timeout in milliseconds handed to the engine: 90 s on Lollipop and later, 30 s before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			preset_timeout = 90000;
		} else {
			preset_timeout = 30000;
		}

		/* set all tasks in motion */
		TranscodeManager.getInstance().transcode(fileDescriptor, outputFile.getAbsolutePath(),
				FormatStrategyFactory.create(), listener, preset_timeout);
	}
}
