/*
 * Shows a long "Error loading video" toast in the player's context. VideoPrepareTask posts it to
 * the main looper because it cannot show a toast from its background thread.
 */
package com.evlarix.veri.assetviewer;

import android.widget.Toast;

class VideoErrorToastRunnable implements Runnable {
    final VideoPrepareTask task;


    VideoErrorToastRunnable(VideoPrepareTask task) {

        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.player.context, "Error loading video", Toast.LENGTH_LONG).show();
    }
}
