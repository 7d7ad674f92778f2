/*
 * Scans the tracks of an opened MediaExtractor and records the first video track and the first
 * audio track it meets, keeping each one's index, format and MIME type. Frame rate, sample rate
 * and channel count are only logged, not stored. A missing video track is an error. A missing
 * audio track leaves audioTrackIndex at -1 and the audio fields null, so callers must check for
 * it.
 */
package com.evlarix.veri.media.tracks;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.evlarix.veri.VeriLog;

public class TrackSelector {


    /**
     * Holder for the result. The private constructor means only code in TrackSelector creates one,
     * and an index of -1 means no track of that kind was found.
     */
    public static class SelectedTracks {
        public MediaFormat videoFormat;
        public MediaFormat audioFormat;

        public int videoTrackIndex;
        public int audioTrackIndex;
        public String audioMime;
        public String videoMime;

        private SelectedTracks() {}
    }

    /**
     * Tracks are checked in index order, so the first track of each kind wins. For video, video,
     * audio the video index is 0, track 1 is skipped, and the audio index is 2.
     */
    public static SelectedTracks selectTracks(MediaExtractor in) {
        SelectedTracks tracks = new SelectedTracks();
        // -1 marks "not found"; the loop tests and the final check rely on it being negative.
        tracks.videoTrackIndex = -1;
        tracks.audioTrackIndex = -1;

        for (int i = 0; i < in.getTrackCount(); i++) {
            MediaFormat format = in.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (tracks.videoTrackIndex < 0 && mime.startsWith("video/")) {
                tracks.videoTrackIndex = i;
                tracks.videoMime = mime;
                tracks.videoFormat = format;

                // The key is checked first because getInteger fails when a key is absent from a
                // MediaFormat.
                if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    VeriLog.logInfo("MediaExtractorUtils", "Couldn't find KEY_FRAME_RATE in format");
                }else {
                    VeriLog.logInfo("MediaExtractorUtils", "Frame rate: " + format.getInteger(MediaFormat.KEY_FRAME_RATE));
                }

            } else if (tracks.audioTrackIndex < 0 && mime.startsWith("audio/")) {
                tracks.audioTrackIndex = i;
                tracks.audioMime = mime;
                tracks.audioFormat = format;
                String logMessage = (format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? "Sample rate: " +
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : " sample rate key not found in mediaFormat");
                VeriLog.logInfo("MediaExtractorUtils", logMessage);
                String channelCount = (!format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?
                        "channel count key not found in mediaFormat": "Channel count: " + format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                VeriLog.logInfo("MediaExtractorUtils", channelCount);
            }

            // Stops scanning once both kinds are set; later tracks are never read.
            if(tracks.videoTrackIndex >= 0 && tracks.audioTrackIndex >= 0 ){
                break;
            }
        }

        // Audio is optional but video is required; the exception goes to the caller.
        if (tracks.videoTrackIndex < 0) {
            throw new IllegalArgumentException("extractor does not contain a video track.");
        }

        return tracks;
    }
}
