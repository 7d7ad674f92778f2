/*
 * Opens a time picker seeded with endTime's hour and minute; EndTimePickedListener applies the
 * choice and refreshes the tapped label.
 */
package com.evlarix.veri.dialogs;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

class EndTimeClickListener implements View.OnClickListener {
    final ExtendAutoShareFragment fragment;
    final TextView timeView;

    EndTimeClickListener(ExtendAutoShareFragment fragment, TextView timeView) {
        this.fragment = fragment;
        this.timeView = timeView;
    }

    @Override
    public void onClick(View v) {
        EndTimePickedListener listener = new EndTimePickedListener(this);
        // The last argument false selects the 12-hour picker, matching the "h:mm a" label pattern.
        TimePickerDialog picker = new TimePickerDialog(fragment.context, listener,
                fragment.endTime.get(Calendar.HOUR_OF_DAY), fragment.endTime.get(Calendar.MINUTE),
                false);
        picker.show();
    }
}
