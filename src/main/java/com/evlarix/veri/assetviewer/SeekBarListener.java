/*
 * Handles user seeking on the video seek bar. isSeeking is true between the start and the end of a
 * touch, and the current video is sought to the bar's progress only on release. Progress changes
 * in between are ignored.
 */
package com.evlarix.veri.assetviewer;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final AssetViewerFragment fragment;

    SeekBarListener(AssetViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        fragment.isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        fragment.isSeeking = false;
        fragment.pagerAdapter.seekCurrentVideo(seekBar.getProgress());
    }
}
