/*
 * Dialog for moving an auto-share's end time. initialize must run before the view is built, since
 * it creates endTime and both formatters; the date and time labels open pickers that edit endTime
 * in place. Extend runs two requests: getEvent fetches the current event, ExtendDetailsCallback
 * hands it to submitExtension, and the editEvent reply reaches ExtendResultCallback, which
 * notifies the listener. Cancel and back press both go through confirmCancel.
 */
package com.evlarix.veri.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.api.request.EditEventRequest;
import com.evlarix.veri.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

// AutoShare extension dialog
public class ExtendAutoShareFragment extends DialogFragment {

    final String logTag = ExtendAutoShareFragment.class.getSimpleName();

    /**
     * Receives the end time the server returned after a successful edit, in the same seconds unit
     * as Event.endTime.
     */
    public interface ExtendListener {
        public void onEndTimeChanged(long endTime);
    }

    ExtendListener listener;

    Context context;

    /**
     * Event id, copied in initialize and used by requestExtension to fetch the latest event.
     */
    long shareId;

    /**
     * Mutable end time shared with the picker listeners; it uses the event's time zone, so its
     * fields match the labels.
     */
    Calendar endTime;

    long originalEndMillis;       // used to tell if extension happened

    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;

    String datePattern = "MMM d, yyyy";
    String timePattern = "h:mm a";

    /**
     * Event.endTime is in seconds and is scaled to milliseconds: 3600 becomes 3,600,000. The same
     * zone goes to the Calendar and both formatters, so picks and labels agree.
     */
    public void initialize(Event details, ExtendListener listener) {
        this.listener = listener;
        shareId = details.id;
        endTime = Calendar.getInstance();
        endTime.setTimeZone(TimeZone.getTimeZone(details.timeZone));
        originalEndMillis = details.endTime * 1000L;
        endTime.setTimeInMillis(originalEndMillis);
        dateFormat = new SimpleDateFormat(datePattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone(details.timeZone));
        timeFormat = new SimpleDateFormat(timePattern);
        timeFormat.setTimeZone(TimeZone.getTimeZone(details.timeZone));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns ExtendConfirmDialog built with qa(), so a back press runs confirmCancel instead
        // of closing at once.
        return new ExtendConfirmDialog(this, context, qa());
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedState) {
        View v = inf.inflate(R.layout.extend_auto_share_popup, container, false);

        TextView endDate = v.findViewById(R.id.end_date_tv);
        endDate.setText(dateFormat.format(endTime.getTime()));
        View.OnClickListener dateClicker = new EndDateClickListener(this, endDate);
        endDate.setOnClickListener(dateClicker);

        TextView endTimeTv = v.findViewById(R.id.end_time_tv);
        endTimeTv.setText(timeFormat.format(endTime.getTime()));
        View.OnClickListener timeClicker = new EndTimeClickListener(this, endTimeTv);
        endTimeTv.setOnClickListener(timeClicker);

        View extend = v.findViewById(R.id.extend_button);
        extend.setOnClickListener(new ExtendClickListener(this));
        View cancel = v.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new CancelExtendClickListener(this));
        return v;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
    }

    public void requestExtension() {
        ((VeriApplication) context.getApplicationContext()).getServiceLocator().getApiClient().getEvent(shareId,
                new ExtendDetailsCallback(this));
    }

    /**
     * Every field but endTime comes from the freshly fetched event, so only the end time changes;
     * dividing by 1000 turns milliseconds back into seconds (3,600,000 to 3600).
     */
    void submitExtension(Event details) {
        EditEventRequest eventReq = new EditEventRequest();
        eventReq.id = details.id;
        eventReq.timeZone = details.timeZone;
        eventReq.startTime = details.startTime;
        eventReq.endTime = endTime.getTimeInMillis() / 1000;
        eventReq.description = details.description;
        eventReq.title = details.title;
        eventReq.recipients = details.recipients;
        eventReq.shareSettings = details.shareSettings;
        ((VeriApplication) context.getApplicationContext()).getServiceLocator().getApiClient().editEvent(eventReq,
                new ExtendResultCallback(this));
    }

    public void confirmCancel() {
        // An unchanged end time needs no confirmation; otherwise the alert asks first, and its
        // Back button leaves this dialog open.
        if (endTime.getTimeInMillis() != originalEndMillis) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("Are you sure you don\u2019t want to extend your end time?");
            alert.setPositiveButton("Don't Extend", new DontExtendClickListener(this));

            alert.setNegativeButton("Back", new BackClickListener(this));

            alert.show();
        } else {
            oa();
        }
    }
}
