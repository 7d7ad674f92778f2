/*
 * Checks the final output formats when the SampleMuxer reports ready. The video track must produce
 * AVC, and the audio track must produce AAC only when the input had audio. A mismatch throws
 * TranscodeException out of onReady.
 */
package com.evlarix.veri.media.transcoder.engine;

import android.media.MediaFormat;

class FormatCheckListener implements SampleMuxer.ReadyListener {
    final TranscodeEngine engine;
    final boolean hasAudio;
    FormatCheckListener(TranscodeEngine engine, boolean hasAudio) {
        this.engine = engine;
        this.hasAudio = hasAudio;
    }

    @Override
    public void onReady() {
        MediaFormat videoFormat = engine.videoTrack.getOutputFormat();
        FormatValidator.checkVideoFormat(videoFormat);
        if (hasAudio) {
            MediaFormat audioFormat = engine.audioTrack.getOutputFormat();
            FormatValidator.checkAudioFormat(audioFormat);
        }
    }
}
