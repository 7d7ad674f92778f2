/*
 * Writes the picked date into the extension dialog's endTime and refreshes the date label.
 */
package com.evlarix.veri.dialogs;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    final EndDateClickListener outer;

    DatePickedListener(EndDateClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based like Calendar's, and this set leaves hour and minute
        // untouched.
        outer.fragment.endTime.set(year, month, day);
        outer.dateView.setText(outer.fragment.dateFormat.format(outer.fragment.endTime.getTime()));
    }
}
