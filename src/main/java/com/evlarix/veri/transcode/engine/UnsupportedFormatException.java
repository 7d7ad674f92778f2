package com.evlarix.veri.transcode.engine;

/**
 * Thrown by {@link MediaTranscoderEngine} when a format is not supported or no transcoding is necessary.
 */
public class UnsupportedFormatException extends RuntimeException {

    /**
     * Unchecked, so it can leave the muxer start callback without a throws clause.
     */
    public UnsupportedFormatException(String s) { super(s); }
}
