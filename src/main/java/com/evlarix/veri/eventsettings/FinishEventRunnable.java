/*
 * Ends the editing activity after a deletion by returning RESULT_OK with key_exit_event set to
 * true.
 */
package com.evlarix.veri.eventsettings;

import android.app.Activity;
import android.content.Intent;

class FinishEventRunnable implements Runnable {

    final DeleteEventCallback callback;

    FinishEventRunnable(DeleteEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.putExtra("key_exit_event", true);
        // setResult comes before finish, which hands the result back to the caller.
        callback.owner.outer.parent.fragment.activity.setResult(Activity.RESULT_OK , intent);
        callback.owner.outer.parent.fragment.activity.finish();
    }
}
