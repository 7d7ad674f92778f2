package com.evlarix.veri.transcode.engine;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * STAND-IN, not the device renderer. On a phone the frames of MediaCodecTrackTranscoder go from
 * the decoder to the encoder on the GPU: the decoder renders into a SurfaceTexture, and an EGL/GL
 * renderer draws that texture (scaled, turned by the rotation) into the encoder's input surface.
 * This host has no GPU, so this plain stand-in does the same step on the CPU with YUV 4:2:0
 * images: nearest-neighbour scaling and rotation of each plane from the decoder's output image
 * into the encoder's input image. Only the members MediaCodecTrackTranscoder uses.
 */
public class FrameRenderer {
    private final int rotation;

    public FrameRenderer(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Configures the encoder for the output format, fed with YUV images instead of a surface.
     */
    public void setupEncoder(MediaCodec encoder, MediaFormat outputFormat) {
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Configures the decoder to hand out YUV images instead of rendering to a surface.
     */
    public void setupDecoder(MediaCodec decoder, MediaFormat inputFormat) {
        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        decoder.configure(inputFormat, null, null, 0);
    }

    /**
     * Draws the decoded frame at decoderIndex into a free encoder input, stamped with the frame's
     * time, and releases the decoder's buffer.
     * @return false if the encoder has no free input yet (nothing was done; call again later)
     */
    public boolean drawFrame(MediaCodec decoder, int decoderIndex, long presentationTimeUs, MediaCodec encoder) {
        int inputIndex = encoder.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return false;
        }
        Image source = decoder.getOutputImage(decoderIndex);
        Image target = encoder.getInputImage(inputIndex);
        if (source == null || target == null) {
            throw new IllegalStateException("codec gives no YUV image for the stand-in frame renderer");
        }
        Rect crop = source.getCropRect();
        Image.Plane[] in = source.getPlanes();
        Image.Plane[] out = target.getPlanes();
        int width = target.getWidth();
        int height = target.getHeight();
        for (int p = 0; p < 3; p++) {
            int sub = p == 0 ? 1 : 2;
            drawPlane(in[p], crop.left / sub, crop.top / sub, crop.width() / sub, crop.height() / sub,
                    out[p], width / sub, height / sub);
        }
        source.close();
        decoder.releaseOutputBuffer(decoderIndex, false);
        encoder.queueInputBuffer(inputIndex, 0, width * height * 3 / 2, presentationTimeUs, 0);
        return true;
    }

    private void drawPlane(Image.Plane in, int left, int top, int inWidth, int inHeight,
                           Image.Plane out, int outWidth, int outHeight) {
        ByteBuffer src = in.getBuffer();
        ByteBuffer dst = out.getBuffer();
        boolean turned = rotation == 90 || rotation == 270;
        // The size of the source once turned, which is scaled onto the output.
        int shownWidth = turned ? inHeight : inWidth;
        int shownHeight = turned ? inWidth : inHeight;
        for (int y = 0; y < outHeight; y++) {
            int dy = y * shownHeight / outHeight;
            for (int x = 0; x < outWidth; x++) {
                int dx = x * shownWidth / outWidth;
                int sx;
                int sy;
                switch (rotation) {
                    case 90:
                        sx = dy;
                        sy = inHeight - 1 - dx;
                        break;
                    case 180:
                        sx = inWidth - 1 - dx;
                        sy = inHeight - 1 - dy;
                        break;
                    case 270:
                        sx = inWidth - 1 - dy;
                        sy = dx;
                        break;
                    default:
                        sx = dx;
                        sy = dy;
                }
                byte value = src.get((top + sy) * in.getRowStride() + (left + sx) * in.getPixelStride());
                dst.put(y * out.getRowStride() + x * out.getPixelStride(), value);
            }
        }
    }

    /**
     * Passes the end of stream to the encoder.
     * @return false if the encoder has no free input yet (call again later)
     */
    public boolean signalEndOfInputStream(MediaCodec encoder) {
        int inputIndex = encoder.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return false;
        }
        encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return true;
    }

    public void release() {
    }
}
