package com.evlarix.veri;

import android.os.Bundle;

import com.evlarix.veri.model.BlockData;

/**
 * Full-screen block shown instead of the app's screens while a sunset block covers the timeline.
 * Started with the block in the "block_data" extra; there is nothing to go on to from here.
 */
public class SunsetBlockScreenActivity extends BaseFragmentActivity {
    final String logTag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sunset_block_screen_layout);

        BlockData block = (BlockData) getIntent().getSerializableExtra("block_data");
        VeriLog.logInfo(logTag, "showing block screen, block: " + (block != null && block.blocksTimeline()));
    }
}
