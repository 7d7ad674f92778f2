package com.evlarix.veri.model;

import java.io.Serializable;

/**
 * The sunset block: when set, the app shows the block screen instead of its timeline.
 */
public class BlockData implements Serializable
{
    public boolean blockTimeline;

    public boolean blocksTimeline()
    {
        return blockTimeline;
    }
}
