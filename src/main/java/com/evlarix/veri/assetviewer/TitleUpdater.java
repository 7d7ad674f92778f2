/*
 * Runnable that, when run, writes its stored title string into the fragment's vidTimeCurrentText
 * view, so it must run on the UI thread.
 */
package com.evlarix.veri.assetviewer;

class TitleUpdater implements Runnable {
    final AssetViewerFragment fragment;
    final String title;

    TitleUpdater(AssetViewerFragment fragment, String title){
        this.fragment = fragment;
        this.title = title;
    }

    @Override
    public void run() {
        fragment.vidTimeCurrentText.setText(title);
    }
}
