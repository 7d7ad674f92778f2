/*
 * Rejects any output format whose mime value differs from the only one allowed for its track:
 * video/avc for video and audio/mp4a-latm for audio. The thrown TranscodeException names the
 * actual value.
 */
package com.evlarix.veri.media.transcoder.engine;

import android.media.MediaFormat;

class FormatValidator {
    public static void checkAudioFormat(MediaFormat format) {
        String mime = format.getString("mime");
        if (!"audio/mp4a-latm".equals(mime)) {
            throw new TranscodeException("Audio codecs other than AAC is not supported, actual mime cellType: " + mime);
        }
    }

    public static void checkVideoFormat(MediaFormat format) {
        String mime = format.getString("mime");
        if (!"video/avc".equals(mime)) {
            throw new TranscodeException("Video codecs other than AVC is not supported, actual mime cellType: " + mime);
        }
    }
}
