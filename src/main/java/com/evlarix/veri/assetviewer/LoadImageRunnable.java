/*
 * Passes the task's item and URL to the fragment's trackAssetEvent, on the thread LoadImageTask
 * starts.
 */
package com.evlarix.veri.assetviewer;

class LoadImageRunnable implements Runnable {
    final LoadImageTask task;

    LoadImageRunnable(LoadImageTask loadImageTask) {
        this.task = loadImageTask;
    }

    @Override
    public void run() {
        task.fragment.trackAssetEvent(task.item, task.url);
    }
}
