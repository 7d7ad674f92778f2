/*
 * Transcodes a source file descriptor into an MP4 file, blocking the calling thread. A caller sets
 * the source, optionally sets a progress listener, then calls transcode() with an output path.
 * transcode() reads rotation and duration metadata, builds the video and audio track transcoders
 * over one shared extractor and a QueuedMuxer, and then loops until both tracks finish before
 * stopping the muxer. All extractor, muxer and transcoder fields are created per call and released
 * and nulled at the end, whether or not the call succeeds.
 */
package com.evlarix.veri.transcode.engine;

import android.graphics.Point;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.media.transcode.format.MediaFormatStrategy;
import com.evlarix.veri.media.tracks.TrackSelector;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Transcoder engine that does all the work.
 */
public class MediaTranscoderEngine {

    private TrackTranscoder videoTrackTranscoder;
    private TrackTranscoder audioTrackTranscoder;
    private MediaExtractor extractor;
    private MediaMuxer muxer;
    /**
     * Written on the transcoding thread; volatile so reads from other threads see the latest
     * value. It is -1.0 when the duration is unknown.
     */
    private volatile double progress;
    private ProgressListener progressListener;
    /**
     * Source duration in microseconds from metadata, or -1 if it could not be parsed.
     */
    private long durationUs;
    private int maxDurationMs;
    private FileDescriptor source;
    /**
     * Clockwise rotation from metadata, passed to the output format and the video transcoder; 0
     * when absent.
     */
    private int rotation;


    public MediaTranscoderEngine(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    private int readMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(source);
        // Check if we should rotate
        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Missing rotation metadata gives a null string, Integer.parseInt throws
        // NumberFormatException, and rotation stays 0.
        rotation = 0;
        try {
            rotation = Integer.parseInt(rotationStr);
            VeriLog.logInfo("MediaTranscoderEngine", "Input video had rotation matrix set to:"+rotation);
        } catch (NumberFormatException e) {

        }
        // Obtain duration for progress reporting
        try {
            // Metadata gives milliseconds; × 1000 turns e.g. 12,500 ms into 12,500,000 µs, the
            // unit of presentation times.
            durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } catch (NumberFormatException e) {
            // Unknown duration makes drivePipeline report -1.0 progress once instead of fractions.
            durationUs = -1;
        }
        try {
            retriever.release();
        } catch (Exception e) {
            VeriLog.logError("MediaTranscoderEngine", "Failed to release metadata retriever: "+e.getLocalizedMessage());
        }
        VeriLog.logInfo("MediaTranscoderEngine", "Duration (us): "+durationUs);

        return rotation;
    }

    /**
     * Creates the video and audio track transcoders and returns the output video size.
     */
    private Point configureTranscoders(MediaFormatStrategy formatStrategy) {
        // Picks the video and audio track indices and formats. An audio index of -1 means the
        // source has no audio.
        TrackSelector.SelectedTracks selectedTracks = TrackSelector.selectTracks(extractor);
        MediaFormat videoOutputFormat = formatStrategy.createVideoOutputFormat(selectedTracks.videoFormat, rotation);
        MediaFormat audioOutputFormat = null;
        boolean hasAudio = selectedTracks.audioTrackIndex != -1;
        if (hasAudio) {
            audioOutputFormat = formatStrategy.createAudioOutputFormat(selectedTracks.audioFormat);
        }
        // If the strategy wants neither track changed, the call fails with
        // UnsupportedFormatException instead of writing a copy.
        if (videoOutputFormat == null && audioOutputFormat == null) {
            VeriLog.logInfo("MediaTranscoderEngine", "MediaFormatStrategy returned pass-through for both video and audio. No transcoding is necessary.");
            throw new UnsupportedFormatException("MediaFormatStrategy returned pass-through for both video and audio. No transcoding is necessary.");
        }

        // When the muxer starts, the output formats are checked: video must be AVC and audio AAC,
        // otherwise UnsupportedFormatException is thrown from inside the pipeline.
        QueuedMuxer queuedMuxer = new QueuedMuxer(muxer, hasAudio, new QueuedMuxer.MuxerStartListener() {
            @Override
            public void onMuxerStarted() {
                MediaFormatValidator.validateVideoFormat(videoTrackTranscoder.getOutputFormat());
                if (hasAudio) {
                    MediaFormatValidator.validateAudioFormat(audioTrackTranscoder.getOutputFormat());
                }
            }
        });

        // A null video output format means the video track is copied as is.
        if (videoOutputFormat == null) {
            videoTrackTranscoder = new ExtractorTrackTranscoder(extractor,
                    selectedTracks.videoTrackIndex,
                    queuedMuxer,
                    QueuedMuxer.TrackType.VIDEO,
                    maxDurationMs);
        } else {
            videoTrackTranscoder = new MediaCodecTrackTranscoder(extractor,
                    selectedTracks.videoTrackIndex,
                    videoOutputFormat,
                    queuedMuxer,
                    maxDurationMs,
                    rotation);
        }
        videoTrackTranscoder.prepare();

        // Audio is only ever copied. A strategy that returns an audio output format makes the call
        // fail.
        if (audioOutputFormat == null && hasAudio) {
            audioTrackTranscoder = new ExtractorTrackTranscoder(extractor,
                    selectedTracks.audioTrackIndex,
                    queuedMuxer,
                    QueuedMuxer.TrackType.AUDIO,
                    maxDurationMs);
        } else if (hasAudio) {
            throw new UnsupportedOperationException("Transcoding audio tracks currently not supported.");
        } else {
            audioTrackTranscoder = null;
        }
        VeriLog.logInfo("MediaTranscoderEngine","TrackTranscoders created");

        if (hasAudio) {
            audioTrackTranscoder.prepare();
        }

        // Tracks are selected only after the transcoders exist, so the extractor yields samples
        // only for tracks that have a consumer.
        extractor.selectTrack(selectedTracks.videoTrackIndex);
        if (hasAudio) {
            extractor.selectTrack(selectedTracks.audioTrackIndex);
        }

        // The reported size comes from the strategy's output format, not from the source.
        int width = videoOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        VeriLog.logInfo("MediaTranscoderEngine", "Video output format - width: " + width + " and height: " + height);

        return new Point(width, height);
    }

    /**
     * No audio transcoder counts as finished, so the loop can end on video alone.
     */
    private boolean isAudioFinished(){
        return audioTrackTranscoder != null ? audioTrackTranscoder.isFinished() : true;
    }

    /**
     * No audio transcoder counts as no progress.
     */
    private boolean isAudioMoreAvailable(){
        return audioTrackTranscoder != null ? audioTrackTranscoder.processNextSample() : false;
    }


    /**
     * Runs on the caller's thread until every track is finished, and sleeps 10 ms whenever neither
     * track could advance.
     */
    private void drivePipeline(){
        long frameCount = 0;
        if(durationUs <= 0 ) {
            progress = -1.0;
            if (progressListener != null) {
                progressListener.onProgress(-1.0);
            }
        }
        // Do Audio / video.
        while (!videoTrackTranscoder.isFinished() || !isAudioFinished()) {
            // Because of the short-circuit, audio is only serviced in an iteration where video
            // made no progress, e.g. when the extractor's current sample is an audio one.
            boolean stepped = videoTrackTranscoder.processNextSample() || isAudioMoreAvailable();
            frameCount++;
            // Progress is refreshed every 10 iterations from video time alone. For example, a last
            // time of 5,000,000 µs over a duration of 10,000,000 µs gives 0.5, and the value is
            // capped at 1.0.
            if (durationUs > 0 && frameCount % 10 == 0) {
				double videoProgress = videoTrackTranscoder.isFinished() ? 1.0 : Math.min(1.0, (double) videoTrackTranscoder.getLastPresentationTimeUs() / durationUs);
                progress = videoProgress;
                if (progressListener != null) {
                    progressListener.onProgress(videoProgress);
                }
            }
            if (!stepped) {
                try {
                    // An interrupt during the wait is re-asserted on the thread and turned into a
                    // RuntimeException that ends the transcode.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Transcoding interrupted.", e);
                }
            }
        }
    }

    /**
     * Run video transcoding. Blocks current thread.
     * Audio tracks are only passed through, never transcoded.
     * @param outputFormatStrategy Strategy for output video format.
     * @return the size of the output video.
     */
    public Point transcode(String outputPath, MediaFormatStrategy outputFormatStrategy) throws IOException {
        // setSource must be called before this; both checks run before any media object is
        // created.
        if (outputPath == null) {
            String msg = "Output path cannot be null.";
            VeriLog.logError("MediaTranscoderEngine", msg);
            throw new NullPointerException(msg);
        }
        if (source == null) {
            String msg = "Data source is not set.";
            VeriLog.logError("MediaTranscoderEngine", msg);
            throw new IllegalStateException(msg);
        }

        Point actualDimens = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(source);
            // Creating the muxer here creates or truncates the output file before any validation
            // runs.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            readMetadata();
            actualDimens = configureTranscoders(outputFormatStrategy);
            drivePipeline();
            // Reached only after all tracks report finished; any exception skips stop() and is
            // rethrown after logging.
            muxer.stop();

        } catch (Exception e) {
            e.printStackTrace();
            VeriLog.logError("MediaTranscoderEngine", "Error transcoding: "+e.getLocalizedMessage());
            VeriLog.logError("MediaTranscoderEngine", "Error transcoding stacktrace: "+AppUtils.buildTranscodingErrorReport(e));
            throw e;
        } finally {
            // Transcoders are released before the extractor they read from. A failure here is
            // rethrown as an Error, which replaces any exception already in flight.
            try
            {
                if (videoTrackTranscoder != null) {
                    videoTrackTranscoder.release();
                    videoTrackTranscoder = null;
                }

                if (audioTrackTranscoder != null) {
                    audioTrackTranscoder.release();
                    audioTrackTranscoder = null;
                }

                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            }
            catch(RuntimeException e)
            {
                VeriLog.logError("MediaTranscoderEngine", "Could not shutdown extractor, codecs and muxer pipeline: "+e.getLocalizedMessage());
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", e);
            }

            // The muxer is released separately, so a failure here is only logged and does not hide
            // the transcode result.
            try {
                if (muxer != null) {
                    muxer.release();
                    muxer = null;
                }

            }
            catch(RuntimeException e2)
            {
                VeriLog.logError("MediaTranscoderEngine", "Failed to release muxer: "+e2.getLocalizedMessage());
                Log.e("MediaTranscoderEngine", "Failed to release muxer.", e2);

            }
        }


        // Null only if an exception was thrown, and that exception is always rethrown first.
        return actualDimens;
    }

    /**
     * Sets a progress listener to the engine.
     * @param progressListener a progress listener.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setSource(FileDescriptor fileDescriptor) {
        source = fileDescriptor;
    }

    /**
     * Utility listener for media transcoding progress.
     */
    public interface ProgressListener {
        void onProgress(double progress);
    }
}
