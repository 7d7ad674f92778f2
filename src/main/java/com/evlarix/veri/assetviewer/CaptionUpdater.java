/*
 * Runnable that, when run, writes its stored caption string into the fragment's vidTimeMaxText
 * view, so it must run on the UI thread.
 */
package com.evlarix.veri.assetviewer;

class CaptionUpdater implements Runnable {
    final AssetViewerFragment fragment;
    final String caption;

    CaptionUpdater(AssetViewerFragment fragment, String caption){
        this.fragment = fragment;
        this.caption = caption;
    }

    @Override
    public void run() {
        fragment.vidTimeMaxText.setText(caption);
    }
}
