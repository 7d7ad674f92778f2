/*
 * Runnable that shows a long toast saying how many items were skipped because they were already
 * uploaded to this event.
 */
package com.evlarix.veri.photosfeed;

import android.widget.Toast;

import java.util.List;

class SkippedToastRunnable implements Runnable {

    final ManualUploadTask tool;
    final List list;
    final String label;

    SkippedToastRunnable(ManualUploadTask tool, List list, String label) {
        this.tool = tool;
        this.list = list;
        this.label = label;
    }

    @Override
    public void run() {
        // The label is joined to the count with no space, so a label of " photos" and three list
        // items give "Skipping 3 photos already uploaded to this event".
        Toast.makeText(tool.context,
                "Skipping " + list.size() + label + " already uploaded to this event",
                Toast.LENGTH_LONG).show();
    }
}
