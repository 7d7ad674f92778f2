package com.evlarix.veri.transcode.engine;

import android.media.MediaFormat;

/**
 * One track of the transcode pipeline: moves samples from the extractor to the muxer, step by
 * step, as the engine drives it.
 */
public interface TrackTranscoder {

    void prepare();

    /**
     * The format the muxer receives for this track; for an encoder, its actual output format.
     */
    MediaFormat getOutputFormat();

    /**
     * Does one step of the pipeline.
     * @return <code>true</code> if some data moved
     */
    boolean processNextSample();

    long getLastPresentationTimeUs();

    boolean isFinished();

    void release();
}
