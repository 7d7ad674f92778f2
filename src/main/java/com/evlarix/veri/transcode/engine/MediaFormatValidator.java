package com.evlarix.veri.transcode.engine;

import android.media.MediaFormat;

/**
 * Both checks throw UnsupportedFormatException. They run when the muxer starts, against the
 * tracks' output formats.
 */
class MediaFormatValidator {

    /**
     * Validates the video output format.
     * @throws UnsupportedFormatException if the format is unexpected.
     */
    public static void validateVideoFormat(MediaFormat format) {
        String videoCodecMime = format.getString(MediaFormat.KEY_MIME);
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoCodecMime)) {
            throw new UnsupportedFormatException("Video codecs other than AVC is not supported, actual mime cellType: " + videoCodecMime);
        }
    }

    /**
     * Validates the audio output format.
     * @throws UnsupportedFormatException if the format is unexpected.
     */
    public static void validateAudioFormat(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
            throw new UnsupportedFormatException("Audio codecs other than AAC is not supported, actual mime cellType: " + mime);
        }
    }
}
