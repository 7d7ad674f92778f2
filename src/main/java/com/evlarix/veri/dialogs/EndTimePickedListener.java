/*
 * Applies a picked time to the extension dialog's endTime, rounding minutes down to a quarter
 * hour, and rewrites the time label.
 */
package com.evlarix.veri.dialogs;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class EndTimePickedListener implements TimePickerDialog.OnTimeSetListener {
    final EndTimeClickListener outer;

    EndTimePickedListener(EndTimeClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // minutes must be multiple of 15
        int minutes = 15 * (minute / 15);
        // Integer division rounds down: minute 44 gives 44/15 = 2, so 30; seconds and the date are
        // left as they were.
        outer.fragment.endTime.set(Calendar.HOUR_OF_DAY, hour);
        outer.fragment.endTime.set(Calendar.MINUTE, minutes);
        outer.timeView.setText(outer.fragment.timeFormat.format(outer.fragment.endTime.getTime()));
    }
}
