/*
 * Transcodes a content Uri into a new MP4 file in the app's cache directory. It hands the opened
 * source descriptor and the default profile to TranscodeRunner. Exactly one of the two listeners
 * is called for each attempt: errorListener if the output file or the source cannot be prepared,
 * or if the runner reports failure; resultListener with the file and size on completion. The
 * source descriptor is closed after whichever runner callback fires.
 */
package com.evlarix.veri.transcode;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.media.transcode.format.TranscodeProfiles;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoTranscoder {

    /**
     * Returns immediately once the runner has been given the job; the outcome arrives later
     * through the listeners.
     */
    public static void transcode(
            Context context,
            Uri uri,
            final TranscodeResultListener resultListener,
            final TranscodeErrorListener errorListener) {
        final File outputFile;
        try {
            // Output files are collected in a "transcoded_vids" subfolder of the cache directory.
            // The mkdirs result is not checked, so an existing folder is fine.
            final String rootDir = context.getCacheDir() + File.separator + "transcoded_vids";
            new File(rootDir).mkdirs();
            long currentMillis = SystemClock.uptimeMillis();
            // The name comes from uptime milliseconds, e.g. "fla_123456.mp4". Two calls in the
            // same millisecond would get the same path.
            outputFile = new File(rootDir, "fla_" + currentMillis + ".mp4");
        } catch (Exception exc) {
            VeriLog.logInfo("Transcoder", "Failed to create temporary file."+exc.getLocalizedMessage());
            errorListener.onError(exc);
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            // Opened read-only. If this fails, errorListener is called and no transcoding starts.
            parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            VeriLog.logInfo("Transcoder", "Could not open '" + uri + "'"+e.getLocalizedMessage());
            errorListener.onError(e);
            return;
        }

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // A final copy so the anonymous listener below can close the descriptor when the runner
        // finishes.
        final ParcelFileDescriptor descriptor = parcelFileDescriptor;
        final long startTime = SystemClock.uptimeMillis();
        // Progress updates are ignored. The last argument is 90000 on Lollipop and later, 30000
        // below it.
        TranscodeRunner.getInstance().transcodeVideo(fileDescriptor, outputFile.getAbsolutePath(), TranscodeProfiles.getDefault(), new TranscodeRunner.Listener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                    }

                    @Override
                    public void onTranscodeCompleted(Point size) {
                        // The duration is measured from just before the job was handed to the
                        // runner, using the same uptime clock.
                        final long endTime = SystemClock.uptimeMillis();
                        final long durationMs = endTime - startTime;
                        VeriLog.logInfo("Transcoder", " onTranscodeCompleted: Transcoding Duration: " + durationMs + " ms");
                        if (size != null) {
                            VeriLog.logInfo("Transcoder", " onTranscodeCompleted: Generated video with " + size.x + ":" + size.y + " size");
                        } else {
                            VeriLog.logInfo("Transcoder", " onTranscodeCompleted: Generated video with null size");
                        }
                        // The descriptor passed here is closed right after onSuccess returns, so
                        // the listener must finish with it during the call.
                        resultListener.onSuccess(outputFile, size, descriptor);
                        try {
                            descriptor.close();
                        } catch (IOException ie) {
                            VeriLog.logInfo("Transcoder", "Error while closing"+ie.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onTranscodeFailed(Exception exception) {
                        VeriLog.logInfo("Transcoder", " onTranscodeFailed: error: " + exception.getLocalizedMessage());
                        VeriLog.logError("Transcoder", "Error transcoding stacktrace: " + AppUtils.buildTranscodingErrorReport(exception));
                        // The error listener is notified before the descriptor is closed, matching
                        // the order used on success.
                        errorListener.onError(exception);
                        try {
                            descriptor.close();
                        } catch (IOException ie) {
                            VeriLog.logInfo("Transcoder", "Error while closing"+ie.getLocalizedMessage());
                        }

                    }
                }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 90000 : 30000);
    }
}
