/*
 * Holds back MediaMuxer writes until the video track's output format, and the audio track's when
 * hasAudio is set, have arrived through addTrack. Before that, writeSampleData copies each
 * sample's bytes into one growing direct buffer and keeps its size, timestamp and flags in a list,
 * in arrival order. The addTrack call that completes the set calls the listener, adds the tracks,
 * starts the muxer and replays the queued samples by their running offset into that buffer, then
 * drops the queue. Later writes go straight to the muxer under the index getTrackIndex picks.
 */
package com.evlarix.veri.transcode.engine;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.evlarix.veri.VeriLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a {@link MediaMuxer}, which can only start once every track's format is known. Samples
 * written before that are copied into a queue and written out when the muxer starts.
 */
public class QueuedMuxer {
    private static final String TAG = "QueuedMuxer";
    /**
     * Starting capacity of the queue buffer; the first allocation takes the larger of this and the
     * first sample's size, so a 100 KB first sample gets 100 KB.
     */
    private static final int INITIAL_BUFFER_SIZE = 64 * 1024;

    private final MediaMuxer muxer;
    private final boolean hasAudio;
    private final MuxerStartListener listener;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrackIndex;
    private int audioTrackIndex;
    /**
     * Queued sample bytes lie here back to back in arrival order; null until the first sample is
     * queued and again after the replay.
     */
    private ByteBuffer queueBuffer;
    private final List<SampleInfo> sampleInfos = new ArrayList<>();
    /**
     * Set once the muxer has started; from then on writes bypass the queue.
     */
    private boolean started;

    public QueuedMuxer(MediaMuxer muxer, boolean hasAudio, MuxerStartListener listener) {
        this.muxer = muxer;
        this.hasAudio = hasAudio;
        this.listener = listener;
    }

    /**
     * Records the output format of a track. Once video, and audio when there is audio, are known,
     * the listener runs, the tracks are added, the muxer starts and the queued samples are written.
     */
    public void addTrack(TrackType trackType, MediaFormat format) {
        switch (trackType) {
            case VIDEO:
                videoFormat = format;
                break;
            case AUDIO:
                audioFormat = format;
                break;
        }
        // Returns until the video format is known and, with audio, the audio format too.
        if (videoFormat == null || (hasAudio && audioFormat == null)) {
            return;
        }
        // The listener runs before any track is added, so a throw from it leaves the muxer
        // unstarted and the queue kept.
        listener.onMuxerStarted();

        videoTrackIndex = muxer.addTrack(videoFormat);
        VeriLog.logInfo(TAG, "Added track #" + videoTrackIndex + " with " + videoFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        if (hasAudio) {
            audioTrackIndex = muxer.addTrack(audioFormat);
            VeriLog.logInfo(TAG, "Added track #" + audioTrackIndex + " with " + audioFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        }
        muxer.start();
        started = true;

        // With no queued samples the buffer was never made; an empty one lets the flip and replay
        // below run over zero samples.
        if (queueBuffer == null) {
            queueBuffer = ByteBuffer.allocate(0);
        }
        ((Buffer) queueBuffer).flip();
        VeriLog.logInfo(TAG, "Output format determined, writing " + sampleInfos.size() + " samples / " + queueBuffer.limit() + " bytes to muxer.");
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Each sample starts where the previous one ended: sizes 1000 then 500 give offsets 0 and
        // 1000.
        int offset = 0;
        for (SampleInfo sampleInfo : sampleInfos) {
            bufferInfo.set(offset, sampleInfo.size, sampleInfo.presentationTimeUs, sampleInfo.flags);
            muxer.writeSampleData(getTrackIndex(sampleInfo.trackType), queueBuffer, bufferInfo);
            offset += sampleInfo.size;
        }
        sampleInfos.clear();
        queueBuffer = null;
    }

    /**
     * Before start, narrows the caller's buffer to the sample's range and copies it, which leaves
     * the caller's buffer position at its new limit.
     */
    public void writeSampleData(TrackType trackType, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (started) {
            muxer.writeSampleData(getTrackIndex(trackType), byteBuf, bufferInfo);
            return;
        }
        ((Buffer) byteBuf).limit(bufferInfo.offset + bufferInfo.size);
        ((Buffer) byteBuf).position(bufferInfo.offset);
        if (queueBuffer == null) {
            queueBuffer = ByteBuffer.allocateDirect(Math.max(INITIAL_BUFFER_SIZE, bufferInfo.size)).order(ByteOrder.nativeOrder());
        }
        // The queue grows: a copied sample can be as large as the track's maximum input size.
        if (queueBuffer.remaining() < bufferInfo.size) {
            // Doubles the capacity, or takes more when one sample needs it: a 64 KB buffer filled
            // to 60 KB with a 10 KB sample arriving gives max(128 KB, 70 KB) = 128 KB.
            int capacity = Math.max(queueBuffer.capacity() * 2, queueBuffer.position() + bufferInfo.size);
            ByteBuffer larger = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
            ((Buffer) queueBuffer).flip();
            // Only the bytes written so far are copied, because the old buffer was flipped, and
            // larger is left positioned right after them.
            larger.put(queueBuffer);
            queueBuffer = larger;
        }
        queueBuffer.put(byteBuf);
        // Only size, time and flags are kept; the sample's offset is rebuilt from the queue order
        // at replay.
        sampleInfos.add(new SampleInfo(trackType, bufferInfo.size, bufferInfo));
    }

    private int getTrackIndex(TrackType trackType) {
        switch (trackType) {
            case VIDEO:
                return videoTrackIndex;
            case AUDIO:
                return audioTrackIndex;
            default:
                throw new AssertionError();
        }
    }

    public enum TrackType {
        VIDEO, AUDIO
    }

    private static class SampleInfo {
        private final TrackType trackType;
        private final int size;
        private final long presentationTimeUs;
        private final int flags;

        private SampleInfo(TrackType trackType, int size, MediaCodec.BufferInfo bufferInfo) {
            this.trackType = trackType;
            this.size = size;
            presentationTimeUs = bufferInfo.presentationTimeUs;
            flags = bufferInfo.flags;
        }
    }

    /**
     * Runs right before the muxer starts; it may throw to stop the transcode.
     */
    public interface MuxerStartListener {
        void onMuxerStarted();
    }
}
