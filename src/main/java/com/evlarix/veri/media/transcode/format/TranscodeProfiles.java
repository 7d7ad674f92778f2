package com.evlarix.veri.media.transcode.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Output presets for the video transcoder.
 */
public class TranscodeProfiles {

    /**
     * AVC at most 1280x720 (the longer side 1280), 2.5 Mbit/s, 30 fps, a key frame every 3 s; audio
     * is copied. Frames turned by the input's rotation get swapped width and height.
     */
    public static MediaFormatStrategy getDefault() {
        return new Avc720pStrategy(2500 * 1000);
    }

    static class Avc720pStrategy implements MediaFormatStrategy {
        private static final int LONGER_LENGTH = 1280;
        private static final int SHORTER_LENGTH = 720;
        private final int bitRate;

        Avc720pStrategy(int bitRate) {
            this.bitRate = bitRate;
        }

        @Override
        public MediaFormat createVideoOutputFormat(MediaFormat inputFormat, int rotation) {
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
            int longer = Math.max(width, height);
            int shorter = Math.min(width, height);
            int outLonger = longer;
            int outShorter = shorter;
            // Scaled down to fit 1280x720, keeping the aspect ratio; sizes stay even for the encoder.
            if (longer > LONGER_LENGTH || shorter > SHORTER_LENGTH) {
                double scale = Math.min((double) LONGER_LENGTH / longer, (double) SHORTER_LENGTH / shorter);
                outLonger = (int) Math.round(longer * scale) & ~1;
                outShorter = (int) Math.round(shorter * scale) & ~1;
            }
            int outWidth = width >= height ? outLonger : outShorter;
            int outHeight = width >= height ? outShorter : outLonger;

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            return format;
        }

        @Override
        public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
            return null;
        }
    }
}
