/*
 * Passes one extractor track straight through to a QueuedMuxer, without decoding or re-encoding.
 * The constructor reads the track's format and registers it with the muxer. Each
 * processNextSample() call moves at most one sample, or writes an end-of-stream marker. It only
 * acts when the extractor's current sample belongs to this track, so a driver can alternate
 * several transcoders over one shared extractor. Once a sample reaches maxDurationMs, or the
 * extractor runs dry, the track is marked finished and later calls do nothing.
 */
package com.evlarix.veri.transcode.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Track transcoder that copies the samples of one {@link MediaExtractor} track to the muxer
 * without re-encoding them. The track ends once the maximum duration is reached.
 */
public class ExtractorTrackTranscoder implements TrackTranscoder {
    private final MediaExtractor extractor;
    private final QueuedMuxer muxerPipeline;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int track;
    /**
     * Set once an end-of-stream marker has been written; it is never cleared.
     */
    private boolean finished;

    private ByteBuffer buffer;
    private MediaFormat format;
    private QueuedMuxer.TrackType trackType;
    private int maxInputSize;
    /**
     * Presentation time of the last sample written, used by callers for progress.
     */
    private long lastTimeUs;
    /**
     * A value of 0 or less disables the duration cutoff.
     */
    int maxDurationMs;

    /**
     * Create the processor for the extractor tracks, referred to by track.
     */
    public ExtractorTrackTranscoder(MediaExtractor extractor,
                                    int track,
                                    QueuedMuxer muxerPipeline,
                                    QueuedMuxer.TrackType trackType,
                                    int maxDurationMs) {
        this.extractor = extractor;
        this.track = track;
        this.muxerPipeline = muxerPipeline;
        this.trackType = trackType;
        // The muxer learns this track's format at construction, before any sample is written.
        format = extractor.getTrackFormat(track);
        muxerPipeline.addTrack(trackType, format);
        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        // The reusable buffer is sized to the track's declared maximum sample size, so each
        // readSampleData call must fit in it.
        buffer = ByteBuffer.allocateDirect(maxInputSize).order(ByteOrder.nativeOrder());
        this.maxDurationMs = maxDurationMs;
    }

    @Override
    public void prepare() {
    }

    @Override
    public MediaFormat getOutputFormat() {
        return format;
    }

    /**
     * Writes from the extractor to the muxer a frame of data.
     * @return <code>true</code> if and only if some progress has been made
     */
    @Override
    public boolean processNextSample() {
        // Once finished, it reports no progress, so a driver waiting on isFinished() stops
        // calling.
        if (finished) {
            return false;
        }
        int sampleTrackIndex = extractor.getSampleTrackIndex();
        // A negative index means the extractor has no more samples on any selected track. An empty
        // end-of-stream buffer is queued so the muxer can close this track.
        if (sampleTrackIndex < 0) {
            // We need to mark end of stream by EOS buffer flag.
            ((Buffer) buffer).clear();
            bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            muxerPipeline.writeSampleData(trackType, buffer, bufferInfo);
            finished = true;
            return true;
        } else if (sampleTrackIndex == track) {
            ((Buffer) buffer).clear();
            int sampleSize = extractor.readSampleData(buffer, 0);
            assert sampleSize <= maxInputSize;
            // The extractor's sync flag is turned into the codec key-frame flag the muxer expects.
            boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
            int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            long presentationTimeUs = extractor.getSampleTime();
            // Cutoff check in microseconds, e.g. maxDurationMs 60000 makes the limit 60,000,000
            // µs. The first sample at or past it ends the track instead of being written.
            if (maxDurationMs > 0 && presentationTimeUs >= maxDurationMs * 1000) {
                ((Buffer) buffer).clear();
                bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                muxerPipeline.writeSampleData(trackType, buffer, bufferInfo);
                finished = true;
                // Unselecting stops the extractor from returning further samples of this track, so
                // the other tracks can still advance.
                extractor.unselectTrack(this.track);
            } else {
                // The sample is written with offset 0 and its actual size, then the extractor
                // advances only after the muxer has been handed the sample.
                bufferInfo.set(0, sampleSize, extractor.getSampleTime(), flags);
                muxerPipeline.writeSampleData(trackType, buffer, bufferInfo);

                lastTimeUs = bufferInfo.presentationTimeUs;

                extractor.advance();
            }
            return true;
        }
        // The current sample belongs to another track, so there is nothing to do now. The driver
        // should service the other track.
        return false;
    }

    @Override
    public long getLastPresentationTimeUs() {
        return lastTimeUs;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void release() {
    }
}
