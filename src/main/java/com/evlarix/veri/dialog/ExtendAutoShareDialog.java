/*
 * Lets the user pick a new end date and time for an event and saves it through the data
 * repository. bind must be called before the view is created, because it sets the calendar, the
 * formats and the original end time that onCreateView reads. The date and time pickers both write
 * into the one endCalendar, shown in the event's time zone. If the chosen time differs from the
 * original, Extend fetches the current event, sends an edit request copying its fields with the
 * new end time, and reports the server's end time to the listener. Cancel and Back both go through
 * confirmCancel.
 */
package com.evlarix.veri.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.model.EditEventRequest;
import com.evlarix.veri.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ExtendAutoShareDialog extends DialogFragment {
	Context context;
	Calendar endCalendar;
	/**
	 * Event id from bind, used to fetch the latest event before saving.
	 */
	long shareId;
	/**
	 * End time in milliseconds, since bind multiplies the event's seconds value by 1000.
	 */
	long originalEndTime;
	SimpleDateFormat dateFormat;
	SimpleDateFormat timeFormat;
	/**
	 * Called on every successful save.
	 */
	ExtensionListener listener;
	final String tag = this.getClass().getSimpleName();

	String datePattern = "MMM d, yyyy";
	String timePattern = "h:mm a";

	public ExtendAutoShareDialog() {
	}

	public interface ExtensionListener {
		public void eventExtended(long newEndTime);
	}

	/**
	 * Copies the freshly fetched event's fields so that only the end time changes; endTime goes
	 * back to seconds, e.g. 1,700,000,900,000 ms becomes 1,700,000,900.
	 */
	private void submitExtension(Event currentEvent) {
		final EditEventRequest request = new EditEventRequest();
		request.id = currentEvent.id;
		request.timeZone = currentEvent.timeZone;
		request.startTime = currentEvent.startTime;
		request.endTime = endCalendar.getTimeInMillis() / 1000;
		request.hash = currentEvent.hash;
		request.type = currentEvent.type;
		request.hostNames = currentEvent.hostNames;
		request.name = currentEvent.name;

		((VeriApplication) context.getApplicationContext()).getComponents().getDataRepo().editEvent(request, new Callback<Event>() {
			@Override
			public void onSuccess(Event newEvent, Object... userContext) {
				VeriLog.logInfo(tag, "end time extended: " + endCalendar.getTimeInMillis());
				// Passes the end time returned by the server, not the locally chosen value.
				listener.eventExtended(newEvent.endTime);
				dismiss();
			}

			@Override
			public void onError(String message) {
				Toast.makeText(context, getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		v = inflater.inflate(R.layout.extend_auto_share_popup, container, false);

		final TextView endDateView = (TextView) v.findViewById(R.id.end_date_tv);
		endDateView.setText(dateFormat.format(endCalendar.getTime()));
		endDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Sets only year, month and day; the hour and minute already chosen stay.
						endCalendar.set(year, monthOfYear, dayOfMonth);
						endDateView.setText(dateFormat.format(endCalendar.getTime()));
					}
				};

				DatePickerDialog endDatePicker = new DatePickerDialog(context,
						dateListener,
						endCalendar.get(Calendar.YEAR),
						endCalendar.get(Calendar.MONTH),
						endCalendar.get(Calendar.DAY_OF_MONTH));
				endDatePicker.show();
			}
		});

		final TextView endTimeView = (TextView) v.findViewById(R.id.end_time_tv);
		endTimeView.setText(timeFormat.format(endCalendar.getTime()));
		endTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Minutes round down to the quarter hour: 37 becomes (37 / 15) * 15 = 30,
						// and 59 becomes 45. Seconds are left as they were.
						int fifteenMinutes = (minute / 15) * 15;
						endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						endCalendar.set(Calendar.MINUTE, fifteenMinutes);
						endTimeView.setText(timeFormat.format(endCalendar.getTime()));
					}
				};

				final TimePickerDialog timePicker = new TimePickerDialog(context,
						timeListener,
						endCalendar.get(Calendar.HOUR_OF_DAY),
						endCalendar.get(Calendar.MINUTE),
						false);
				timePicker.show();
			}
		});

		v.findViewById(R.id.extend_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exact millisecond comparison; picking the same date and time again closes the
				// dialog without any request.
				if (endCalendar.getTimeInMillis() != originalEndTime) {
					fetchShareInfo();
				} else {
					ExtendAutoShareDialog.this.dismiss();
				}
			}
		});

		v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel();
			}
		});

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	public void bind(Event e, ExtensionListener listener) {
		this.listener = listener;
		shareId = e.id;

		endCalendar = Calendar.getInstance();
		// The calendar and both formats use the event's time zone, so picker fields and shown text
		// follow the event, not the device.
		endCalendar.setTimeZone(TimeZone.getTimeZone(e.timeZone));
		originalEndTime = e.endTime * 1000L;
		endCalendar.setTimeInMillis(originalEndTime);

		dateFormat = new SimpleDateFormat(datePattern);
		dateFormat.setTimeZone(TimeZone.getTimeZone(e.timeZone));

		timeFormat = new SimpleDateFormat(timePattern);
		timeFormat.setTimeZone(TimeZone.getTimeZone(e.timeZone));
	}

	public void confirmCancel() {
		// Asks for confirmation only when the end time was changed; otherwise it closes at once.
		if (endCalendar.getTimeInMillis() != originalEndTime) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Are you sure you don\u2019t want to extend your end time?");
			builder.setPositiveButton("Don't Extend", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					ExtendAutoShareDialog.this.dismiss();
				}
			});

			builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		} else {
			this.dismiss();
		}
	}

	public void fetchShareInfo() {
		((VeriApplication) context.getApplicationContext()).getComponents().getDataRepo().getEvent(shareId, new Callback<Event>() {
			@Override
			public void onSuccess(Event event, Object... userContext) {
				submitExtension(event);
			}

			@Override
			public void onError(String message) {
				Toast.makeText(context, getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		// Back is routed through confirmCancel instead of closing at once; context is already set
		// because onAttach runs before onCreateDialog.
		return new Dialog(context, getTheme()) {
			public void onBackPressed() {
				confirmCancel();
			}
		};
	}
}
