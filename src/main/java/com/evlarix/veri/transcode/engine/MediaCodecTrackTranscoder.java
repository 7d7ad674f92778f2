/*
 * Transcodes one video track: the extractor feeds samples to the decoder, the renderer draws each
 * decoded frame into the encoder, and encoded output goes to the muxer. Call prepare first, then
 * call processNextSample repeatedly until isFinished, then release. Each stage reports whether it
 * moved anything; pendingFrameIndex and pendingEndOfStream hold decoder output that the encoder
 * could not yet take. The done flags flip in order: extractor, then decoder, then encoder.
 */
package com.evlarix.veri.transcode.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Track transcoder that decodes one video track, draws each frame scaled (and turned by the
 * input's rotation) to the output size, and encodes it again in the output format. The track ends
 * once the maximum duration is reached.
 */
public class MediaCodecTrackTranscoder implements TrackTranscoder {
    /**
     * NONE means the stage can do nothing now, SHOULD_RETRY_IMMEDIATELY means call it again at
     * once, and CONSUMED means one unit was moved.
     */
    private static final int DRAIN_STATE_NONE = 0;
    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;
    private static final int DRAIN_STATE_CONSUMED = 2;
    private static final String KEY_ROTATION_DEGREES = "rotation-degrees";

    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat outputFormat;
    private final QueuedMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int rotation;
    /**
     * In milliseconds; 0 or less means no limit, since drainExtractor checks the limit only when
     * it is above 0.
     */
    int maxDurationMs;

    private MediaCodec decoder;
    private MediaCodec encoder;
    private FrameRenderer renderer;
    private MediaFormat actualOutputFormat;
    private boolean extractorDone;
    private boolean decoderDone;
    private boolean encoderDone;
    private boolean decoderStarted;
    private boolean encoderStarted;
    // A decoded frame, or the end of stream, that waits for room in the encoder.
    private int pendingFrameIndex = -1;
    private long pendingFrameTimeUs;
    private boolean pendingEndOfStream;
    /**
     * Presentation time of the last data sample written to the muxer; the end-of-stream buffer
     * does not update it.
     */
    private long lastTimeUs;

    public MediaCodecTrackTranscoder(MediaExtractor extractor,
                                     int trackIndex,
                                     MediaFormat outputFormat,
                                     QueuedMuxer muxer,
                                     int maxDurationMs,
                                     int rotation) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
        this.maxDurationMs = maxDurationMs;
        this.rotation = rotation;
    }

    /**
     * Starts the encoder and the decoder. The track is selected later by the engine.
     */
    @Override
    public void prepare() {
        // The renderer is built before either codec because both codecs are set up through it.
        renderer = new FrameRenderer(rotation);
        try {
            encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        renderer.setupEncoder(encoder, outputFormat);
        encoder.start();
        // The started flags let release stop only a codec that was started, for example when
        // creating the decoder threw.
        encoderStarted = true;

        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        // The renderer turns the frames, so the decoder must not.
        if (inputFormat.containsKey(KEY_ROTATION_DEGREES)) {
            inputFormat.setInteger(KEY_ROTATION_DEGREES, 0);
        }
        try {
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        renderer.setupDecoder(decoder, inputFormat);
        decoder.start();
        decoderStarted = true;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return actualOutputFormat;
    }

    @Override
    public boolean processNextSample() {
        // True when any stage moved data, so the caller can tell that this pass did work.
        boolean busy = false;
        int status;
        // Draining the encoder, then the decoder, then the extractor empties the later stages
        // first, so the earlier stages find room in the same pass.
        while (drainEncoder() != DRAIN_STATE_NONE) {
            busy = true;
        }
        // Repeats only while the decoder asks for an immediate retry, so at most one frame is
        // consumed per pass.
        do {
            status = drainDecoder();
            if (status != DRAIN_STATE_NONE) {
                busy = true;
            }
        } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY);
        // Feeds the decoder until it has no free input buffer, the next sample belongs to another
        // track, or the input has ended.
        while (drainExtractor() != DRAIN_STATE_NONE) {
            busy = true;
        }
        return busy;
    }

    private int drainExtractor() {
        if (extractorDone) {
            return DRAIN_STATE_NONE;
        }
        int sampleTrackIndex = extractor.getSampleTrackIndex();
        // The extractor's next sample is for another selected track, so it is left in place for
        // that track's reader.
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) {
            return DRAIN_STATE_NONE;
        }
        // A timeout of 0 makes every codec call here non-blocking.
        int inputIndex = decoder.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return DRAIN_STATE_NONE;
        }
        long sampleTimeUs = extractor.getSampleTime();
        // No samples left, or a sample at or past the limit: the decoder gets the end of stream,
        // and a cut track is unselected so the extractor skips its remaining samples.
        if (sampleTrackIndex < 0 || (maxDurationMs > 0 && sampleTimeUs >= maxDurationMs * 1000L)) {
            extractorDone = true;
            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            if (sampleTrackIndex >= 0) {
                extractor.unselectTrack(trackIndex);
            }
            return DRAIN_STATE_NONE;
        }
        int sampleSize = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        // Advancing only after the sample is queued means a sample is never skipped when no input
        // buffer is free.
        extractor.advance();
        return DRAIN_STATE_CONSUMED;
    }

    private int drainDecoder() {
        if (decoderDone) {
            return DRAIN_STATE_NONE;
        }
        // A held frame is retried before any new decoder output is taken, which keeps the frames
        // in order.
        if (pendingFrameIndex >= 0) {
            if (!renderer.drawFrame(decoder, pendingFrameIndex, pendingFrameTimeUs, encoder)) {
                return DRAIN_STATE_NONE;
            }
            pendingFrameIndex = -1;
            return DRAIN_STATE_CONSUMED;
        }
        if (pendingEndOfStream) {
            if (!renderer.signalEndOfInputStream(encoder)) {
                return DRAIN_STATE_NONE;
            }
            pendingEndOfStream = false;
            decoderDone = true;
            return DRAIN_STATE_CONSUMED;
        }
        int result = decoder.dequeueOutputBuffer(bufferInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            // Neither case carries a frame; the renderer draws the frames itself, so the decoder's
            // new format is not used and the call simply repeats.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // The end-of-stream buffer has no frame to draw; the end is passed on to the encoder
            // through the renderer on the immediate retry.
            decoder.releaseOutputBuffer(result, false);
            pendingEndOfStream = true;
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        if (bufferInfo.size > 0) {
            // When the renderer cannot take the frame, the buffer is kept unreleased and its index
            // and time are stored for the next pass.
            if (!renderer.drawFrame(decoder, result, bufferInfo.presentationTimeUs, encoder)) {
                pendingFrameIndex = result;
                pendingFrameTimeUs = bufferInfo.presentationTimeUs;
            }
        } else {
            decoder.releaseOutputBuffer(result, false);
        }
        return DRAIN_STATE_CONSUMED;
    }

    private int drainEncoder() {
        if (encoderDone) {
            return DRAIN_STATE_NONE;
        }
        int result = encoder.dequeueOutputBuffer(bufferInfo, 0);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The muxer gets the video track once; a second format change would need a second
                // track, so it fails the transcode.
                if (actualOutputFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                actualOutputFormat = encoder.getOutputFormat();
                muxer.addTrack(QueuedMuxer.TrackType.VIDEO, actualOutputFormat);
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        // A data buffer cannot be written before the muxer knows the track format.
        if (actualOutputFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderDone = true;
            // The end buffer is cut to size 0 at time 0 and keeps its flags, so the muxer receives
            // an empty end marker.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config (SPS/PPS) reaches the muxer through the output format.
            encoder.releaseOutputBuffer(result, false);
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }
        muxer.writeSampleData(QueuedMuxer.TrackType.VIDEO, encoder.getOutputBuffer(result), bufferInfo);
        // Skipped for the end marker, whose time was just set to 0.
        if (!encoderDone) {
            lastTimeUs = bufferInfo.presentationTimeUs;
        }
        encoder.releaseOutputBuffer(result, false);
        // Always asks for a retry, so processNextSample keeps draining until the encoder has
        // nothing ready.
        return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
    }

    @Override
    public long getLastPresentationTimeUs() {
        return lastTimeUs;
    }

    @Override
    public boolean isFinished() {
        // The track counts as finished only after the encoder has output its end-of-stream buffer.
        return encoderDone;
    }

    @Override
    public void release() {
        // Each object is set to null after it is released, so a second call does nothing.
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (decoder != null) {
            if (decoderStarted) {
                decoder.stop();
            }
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
    }
}
