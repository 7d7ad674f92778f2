/*
 * Reacts to the result of an event-deletion request made through the confirm listener it holds. On
 * success it logs, shows a toast, deletes the event's share sessions from UploadDatabase and calls
 * AutoSharingService.startIfNeeded. It then schedules FinishEventRunnable, which closes the
 * activity. On error it only shows a toast.
 */
package com.evlarix.veri.eventsettings;

import android.widget.Toast;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.UploadDatabase;

class DeleteEventCallback extends Callback<Void> {

    final DeleteEventConfirmListener owner;

    DeleteEventCallback(DeleteEventConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void result, Object... args) {
        AppLogger.logInfo("EditEventMainFragment", "event successfully deleted");
        Toast.makeText(owner.outer.parent.fragment.activity, "Event deleted!"
                , Toast.LENGTH_LONG).show();
        UploadDatabase.getInstance(owner.outer.parent.fragment.activity)
                .deleteShareSessions(owner.outer.parent.fragment.activity.event.eventId);

        AutoSharingService.startIfNeeded(owner.outer.parent.fragment.activity);

        // Closing waits 2000 ms on the parent view's handler; the runnable reaches the activity
        // back through this callback's owner chain.
        owner.outer.parent.view.postDelayed(new FinishEventRunnable(this), 2000L);
    }

    @Override
    public void onError(String errorMsg) {
        Toast.makeText(owner.outer.parent.fragment.activity, "Error deleting event, try again later"
                , Toast.LENGTH_LONG).show();
    }
}
