package com.evlarix.veri.transcode;

import android.graphics.Point;

import com.evlarix.veri.VeriLog;
import com.evlarix.veri.media.transcode.format.MediaFormatStrategy;
import com.evlarix.veri.transcode.engine.MediaTranscoderEngine;

import java.io.FileDescriptor;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs transcodes one after another on a single worker thread. The listener is called on that
 * worker thread, never on the main thread.
 */
public class TranscodeRunner {
    private static final String TAG = "TranscodeRunner";
    private static TranscodeRunner instance;
    private final ThreadPoolExecutor executor;

    private TranscodeRunner() {
        executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "MediaTranscoder-Worker");
            }
        });
    }

    public static synchronized TranscodeRunner getInstance() {
        if (instance == null) {
            instance = new TranscodeRunner();
        }
        return instance;
    }

    /**
     * Queues a transcode of the input into outPath. Exactly one of onTranscodeCompleted and
     * onTranscodeFailed is called once it has run.
     * @param maxDurationMs the output is cut at this length; 0 or less means no limit
     */
    public Future<Void> transcodeVideo(final FileDescriptor in, final String outPath, final MediaFormatStrategy strategy,
                                       final Listener listener, final int maxDurationMs) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                Point size;
                try {
                    MediaTranscoderEngine engine = new MediaTranscoderEngine(maxDurationMs);
                    engine.setProgressListener(new MediaTranscoderEngine.ProgressListener() {
                        @Override
                        public void onProgress(double progress) {
                            listener.onTranscodeProgress(progress);
                        }
                    });
                    engine.setSource(in);
                    size = engine.transcode(outPath, strategy);
                } catch (Exception e) {
                    VeriLog.logError(TAG, "transcode failed: " + e);
                    listener.onTranscodeFailed(e);
                    return null;
                }
                listener.onTranscodeCompleted(size);
                return null;
            }
        });
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted(Point size);

        void onTranscodeFailed(Exception exception);
    }
}
