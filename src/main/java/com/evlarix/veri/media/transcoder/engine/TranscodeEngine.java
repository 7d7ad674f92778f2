/*
 * Converts one input file into a new output file. It pairs a MediaExtractor on the input
 * descriptor with a MediaMuxer on the output path and drives one track transcoder per track.
 * Callers must call setDataSource before transcode. transcode then reads metadata, builds the
 * video track and an optional audio track from the FormatStrategy, and polls their state until
 * both report finished. Progress goes to the optional ProgressListener as a fraction, or as -1.0
 * once when the duration is unknown. The extractor, muxer and track fields live for one transcode
 * call and are released and cleared in its finally block.
 */
package com.evlarix.veri.media.transcoder.engine;

import android.graphics.Point;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.media.transcoder.format.FormatStrategy;
import com.evlarix.veri.media.transcoder.util.TrackExtractor;

import java.io.FileDescriptor;
import java.io.IOException;

public class TranscodeEngine {
    public interface ProgressListener {
        void onProgress(double d);
    }

    private FileDescriptor inputFd;
    private MediaExtractor extractor;
    private MediaMuxer muxer;
    /**
     * Package-private so FormatCheckListener can read their output formats; set in
     * transcodeTracks, then released and nulled in transcode's finally block.
     */
    TrackTranscoder videoTrack;
    /**
     * Null when the input has no audio track; isAudioDone treats null as done and isAudioStuck
     * treats it as not stuck.
     */
    TrackTranscoder audioTrack;
    /**
     * Last value sent to the listener: a fraction in 0..1, or -1.0 when the duration is unknown.
     */
    private volatile double progress;
    private ProgressListener progressListener;
    /**
     * Set by readMetadata; the rotation is passed to the video output format and to
     * VideoTrackTranscoder.
     */
    private int rotation;
    /**
     * Set to -1 when the metadata has no parsable duration, which makes runLoop send a single -1.0
     * report and skip the periodic ones.
     */
    private long durationUs;
    /**
     * Passed unchanged to every track transcoder created in transcodeTracks.
     */
    private int timeout;

    public TranscodeEngine(int timeoutMs) {
        timeout = timeoutMs;
    }

    /**
     * Creates the per-track transcoders and returns the output video size. A null format from the
     * strategy means the track is copied as is (pass-through), and an audio index of -1 means the
     * input has no audio. Audio can only be passed through, so a non-null audio output format
     * throws UnsupportedOperationException. When both tracks would pass through,
     * TranscodeException is thrown because nothing would change.
     */
    private Point transcodeTracks(FormatStrategy strategy) {
        TrackExtractor.TrackResult trackResult = TrackExtractor.extractTracks(extractor);
        MediaFormat audioOutputFormat;

        MediaFormat videoOutputFormat = strategy.createVideoOutputFormat(trackResult.videoTrackFormat, rotation);
        boolean needAudioTrackConversion = trackResult.audioTrackIndex != -1;

        if (needAudioTrackConversion) {
            audioOutputFormat = strategy.createAudioOutputFormat(trackResult.audioTrackFormat);
        } else {
            audioOutputFormat = null;
        }

        if (videoOutputFormat == null && audioOutputFormat == null) {
            AppLogger.logInfo("MediaTranscoderEngine", "MediaFormatStrategy returned pass-through for both video and audio. No transcoding is necessary.");
            throw new TranscodeException("MediaFormatStrategy returned pass-through for both video and audio. No transcoding is necessary.");
        }

        // The helper is told whether to expect an audio track, and its ready listener validates
        // the video output format, plus the audio one when present.
        SampleMuxer muxerHelper = new SampleMuxer(muxer, needAudioTrackConversion, new FormatCheckListener(this,
                needAudioTrackConversion));
        if (videoOutputFormat == null) {
            videoTrack = new PassThroughTrackTranscoder(this.extractor, trackResult.videoTrackIndex, muxerHelper, SampleMuxer.TrackType.VIDEO, timeout);
        } else {

            videoTrack = new VideoTrackTranscoder(this.extractor, trackResult.videoTrackIndex, videoOutputFormat, muxerHelper, timeout, rotation);
        }
        videoTrack.setup();
        // Three cases: audio is present and passed through, audio is absent (null track), or audio
        // is present with a new format, which is rejected.
        if (audioOutputFormat == null && needAudioTrackConversion) {
            audioTrack = new PassThroughTrackTranscoder(extractor, trackResult.audioTrackIndex, muxerHelper, SampleMuxer.TrackType.AUDIO, timeout);
        } else if (!needAudioTrackConversion) {
            audioTrack = null;
        } else {
            throw new UnsupportedOperationException("Transcoding audio tracks currently not supported.");
        }
        AppLogger.logInfo("MediaTranscoderEngine", "TrackTranscoders created");
        if (needAudioTrackConversion) {
            audioTrack.setup();
        }
        // MediaExtractor returns samples only from selected tracks, so both tracks used here are
        // selected on the shared extractor.
        extractor.selectTrack(trackResult.videoTrackIndex);
        if (needAudioTrackConversion) {
            extractor.selectTrack(trackResult.audioTrackIndex);
        }
        // The size comes from the video output format; e.g. a strategy format of 1280 by 720
        // returns Point(1280, 720).
        int width = videoOutputFormat.getInteger("width");
        int height = videoOutputFormat.getInteger("height");
        AppLogger.logInfo("MediaTranscoderEngine", "Video output format - width: " + width + " and height: " + height);
        return new Point(width, height);
    }

    private boolean isAudioStuck() {
        return audioTrack != null && audioTrack.isBlocked();
    }

    private boolean isAudioDone() {
        return audioTrack == null || audioTrack.isFinished();
    }

    /**
     * Polls until the video track is finished and audio is done, where absent audio counts as
     * done. On every tenth iteration with a known duration it reports progress as getProgressUs
     * divided by durationUs, capped at 1.0, or 1.0 once video has finished; e.g. 2,500,000 of
     * 10,000,000 us gives 0.25. It sleeps 10 ms on iterations where neither track reports
     * isBlocked().
     */
    private void runLoop() {
        // With an unknown duration, -1.0 is reported once up front, and the periodic reports below
        // are skipped for the whole run.
        if (this.durationUs <= 0) {
            progress = -1.0;
            if (this.progressListener != null) {
                this.progressListener.onProgress(-1.0);
            }
        }

        long loopCount = 0L;
        while (true) {
            if (!this.videoTrack.isFinished() || !isAudioDone()) {
                boolean stepped = this.videoTrack.isBlocked() || isAudioStuck();
                loopCount++;
                if (this.durationUs > 0 && loopCount % 10 == 0) {
                    double position = this.videoTrack.isFinished() ? 1.0
                            : Math.min(1.0, (double) this.videoTrack.getProgressUs() / this.durationUs);
                    progress = position;
                    if (this.progressListener != null) {
                        this.progressListener.onProgress(position);
                    }
                }
                if (!stepped) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before the RuntimeException is thrown;
                        // transcode logs and rethrows it, which ends the run.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Transcoding interrupted.", e);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Reads the rotation and duration from the input descriptor into fields used by
     * transcodeTracks and runLoop. A missing or unparsable rotation leaves 0, and a missing or
     * unparsable duration leaves -1. The retriever is released in every case, and errors from
     * releasing it are ignored.
     */
    private int readMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputFd);
            String rotationString = retriever.extractMetadata(24);
            this.rotation = 0;
            try {
                this.rotation = Integer.parseInt(rotationString);
                AppLogger.logInfo("MediaTranscoderEngine", "Input video had rotation matrix set to:" + this.rotation);
            } catch (NumberFormatException ignored) {
            }
            try {
                // Multiplying by 1000 gives the microsecond value stored in durationUs; e.g. a
                // metadata value of 5000 becomes 5,000,000.
                this.durationUs = Long.parseLong(retriever.extractMetadata(9)) * 1000;
            } catch (NumberFormatException ignored) {
                this.durationUs = -1;
            }
            AppLogger.logInfo("MediaTranscoderEngine", "Duration (us): " + this.durationUs);
            return this.rotation;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs one full conversion and returns the output video size. Metadata is read first because
     * transcodeTracks needs the rotation. Track setup and the wait loop follow, and muxer.stop
     * comes only after runLoop returns. Any exception is logged with its stack trace and rethrown
     * unchanged.
     */
    public Point transcode(String outputPath, FormatStrategy strategy)
                            throws IOException {
        if (outputPath == null) {
            AppLogger.logError("MediaTranscoderEngine", "Output path cannot be null.");
            throw new NullPointerException("Output path cannot be null.");
        }
        if (this.inputFd == null) {
            AppLogger.logError("MediaTranscoderEngine", "Data source is not set.");
            throw new IllegalStateException("Data source is not set.");
        }
        Point point;
        try {
            this.extractor = new MediaExtractor();
            this.extractor.setDataSource(this.inputFd);
            this.muxer = new MediaMuxer(outputPath, 0);
            readMetadata();
            point = transcodeTracks(strategy);
            runLoop();
            this.muxer.stop();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("MediaTranscoderEngine", "Error transcoding: " + e.getLocalizedMessage());
            AppLogger.logError("MediaTranscoderEngine", "Error transcoding stacktrace: " + Utils.buildErrorReport(e));
            throw e;
        } finally {
            // Cleanup runs on both success and failure. A RuntimeException while releasing the
            // tracks or the extractor is wrapped in an Error, while a failure releasing the muxer
            // is only logged.
            try {
                if (this.videoTrack != null) {
                    this.videoTrack.release();
                    this.videoTrack = null;
                }
                if (this.audioTrack != null) {
                    this.audioTrack.release();
                    this.audioTrack = null;
                }
                if (this.extractor != null) {
                    this.extractor.release();
                    this.extractor = null;
                }
            } catch (RuntimeException e2) {
                AppLogger.logError("MediaTranscoderEngine", "Could not shutdown extractor, codecs and muxer pipeline: " + e2.getLocalizedMessage());
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", e2);
            }
            try {
                if (this.muxer != null) {
                    this.muxer.release();
                    this.muxer = null;
                }
            } catch (RuntimeException e) {
                AppLogger.logError("MediaTranscoderEngine", "Failed to release muxer: " + e.getLocalizedMessage());
                Log.e("MediaTranscoderEngine", "Failed to release muxer.", e);
            }
        }
        return point;
    }

    /**
     * Optional; runLoop checks for null before every report.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Must be called before transcode, which otherwise throws IllegalStateException.
     */
    public void setDataSource(FileDescriptor fileDescriptor) {
        this.inputFd = fileDescriptor;
    }
}
