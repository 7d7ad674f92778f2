/*
 * Opens a date picker seeded with the extension dialog's endTime and passes itself to
 * DatePickedListener, so a pick updates both endTime and the tapped label.
 */
package com.evlarix.veri.dialogs;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

class EndDateClickListener implements View.OnClickListener {
    final ExtendAutoShareFragment fragment;

    final TextView dateView;

    EndDateClickListener(ExtendAutoShareFragment fragment, TextView dateView) {
        this.fragment = fragment;
        this.dateView = dateView;
    }

    @Override
    public void onClick(View v) {
        DatePickedListener listener = new DatePickedListener(this);
        // Fields come from endTime, which is in the event's time zone, so the picker starts on the
        // date the label shows.
        DatePickerDialog picker = new DatePickerDialog(fragment.context, listener,
                fragment.endTime.get(Calendar.YEAR), fragment.endTime.get(Calendar.MONTH),
                fragment.endTime.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }
}
