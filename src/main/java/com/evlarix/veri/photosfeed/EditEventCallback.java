/*
 * Handles the result of fetching an event for editing. On success it opens EditEventActivity with
 * an event_json extra holding what p().a produces from the event. On error it logs the message and
 * shows a short toast.
 */
package com.evlarix.veri.photosfeed;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import c.b.c.p;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.eventsettings.EditEventActivity;
import com.evlarix.veri.model.Event;

class EditEventCallback extends Callback<Event> {
    final EditEventClickListener clickListener;

    EditEventCallback(EditEventClickListener editEventClickListener) {
        this.clickListener = editEventClickListener;
    }

    @Override
    public void onSuccess(Event data, Object... objArr) {
        Intent intent = new Intent(clickListener.activity, EditEventActivity.class);
        intent.putExtra("event_json", new p().a(data, Event.class));
        // The activity from the click listener is used both as the intent's context and as the
        // launcher.
        clickListener.activity.startActivity(intent);
    }

    @Override
    public void onError(String message) {
        Log.e("EditEventCallback", "Failed to load event for editing: " + message);
        // Only a generic text reaches the user; the detailed error message goes to the log.
        Toast.makeText(clickListener.activity, "Could not load event", Toast.LENGTH_SHORT).show();
    }
}
