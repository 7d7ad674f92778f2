package com.evlarix.veri.media.transcode.format;

import android.media.MediaFormat;

/**
 * Picks the output formats of a transcode. A null format means the track is copied as it is.
 */
public interface MediaFormatStrategy {

    /**
     * @param rotation the rotation of the input video in degrees, applied while the frames are drawn
     */
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat, int rotation);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
