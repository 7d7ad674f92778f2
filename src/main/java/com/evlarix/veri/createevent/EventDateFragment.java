/*
 * Runs the date-and-time step of event creation as a thin view over a CreateEventViewModel scoped
 * to this fragment. onCreate subscribes to its LiveData streams: labels, picker requests,
 * time-picker events, errors, duration and end hint, time zone selections and the Next flag.
 * onViewCreated binds the views and routes calendar picks, taps, spinner choices and time-picker
 * results back to it, so each user action reaches the screen only through an observer. Time zones
 * arrive from the shared viewModel and are passed on through populateTimezones. Next hands the
 * shared viewModel to dateViewModel.saveEvent.
 */
package com.evlarix.veri.createevent;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;
import com.evlarix.veri.misc.TimeZoneProvider;
import com.evlarix.veri.viewmodel.Event;

/**
 * Date and time step of event creation. Display state comes from dateViewModel; this fragment
 * forwards taps, picker results and spinner choices to it and redraws from what comes back.
 */
public class EventDateFragment extends CreateEventBaseFragment {

    final String tag = "FragmentStepEventDate";

    /**
     * Created in onCreate, before onViewCreated wires any listener, so every handler below can
     * rely on it being set.
     */
    CreateEventViewModel dateViewModel;

    ScrollView scrollView;
    /**
     * Markers under the start and end tabs; the picker-request observer shows one and hides the
     * other to show which date the calendar is editing.
     */
    View startSlider, endSlider;
    TextView sharingLengthText, mainTimezoneText, auxTimezoneText, startDateText, startTimeText, endErrorText,
            endDateText, endTimeText;
    Spinner mainTimezoneSpinner, auxTimezoneSpinner;
    View auxTimezoneLayout, endDivider;
    CalendarView calendarView;

    /**
     * Empty until the shared viewModel delivers time zone data to populateTimezones.
     */
    ArrayAdapter<CharSequence> mainTimezoneAdapter, auxTimezoneAdapter;

    public EventDateFragment() {
        // Required empty public constructor
    }

    @Override
    public int getContentLayout() {
        return R.layout.create_event_date_layout;
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.left_carat_1;
    }

    @Override
    protected void performNext() {
        // Saving goes through dateViewModel, which is handed the shared viewModel to save into.
        dateViewModel.saveEvent(viewModel);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dateViewModel is scoped to this fragment, not shared with the other steps. The shared draft
        // lives in viewModel.
        dateViewModel = ViewModelProviders.of(this).get(CreateEventViewModel.class);
        // Errors arrive wrapped in Event objects; showToast shows the message only when its
        // content is non-null.
        dateViewModel.getErrorMessage().observe(this, event -> showToast(event));
        dateViewModel.getStartLabels().observe(this, value -> showStartDate(value));
        dateViewModel.getEndPickerState().observe(this, value -> showEndDate(value));
        dateViewModel.getStartTimeChanges().observe(this, event -> openStartTimePicker(event));
        dateViewModel.getEndTimeChanges().observe(this, event -> openEndTimePicker(event));
        dateViewModel.getPickerRequests().observe(this, new Observer<CreateEventViewModel.PickerRequest>() {
            @Override
            public void onChanged(CreateEventViewModel.PickerRequest pickerRequest) {
                // Moves the calendar to the requested time, then marks the edited tab: pickerType
                // 0 is start and 1 is end. Any other value moves the calendar but leaves both
                // sliders unchanged.
                calendarView.setDate(pickerRequest.timeInMillis);
                switch (pickerRequest.pickerType) {
                    case 0:
                        startSlider.setVisibility(View.VISIBLE);
                        endSlider.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        startSlider.setVisibility(View.INVISIBLE);
                        endSlider.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Mirrors dateViewModel's canCreate value onto the Next button, so Next is enabled or
        // disabled only from here.
        dateViewModel.getCanCreate().observe(this, canCreate -> setNextEnabled(canCreate));
        // Time zones come from the shared viewModel, not dateViewModel; populateTimezones hands them
        // on.
        viewModel.getTimeZoneData().observe(this, tz -> populateTimezones(tz));
        // Both spinner positions are driven from dateViewModel, so a selection it changes is
        // redrawn here.
        dateViewModel.getCustomSelection().observe(this, selected -> showMainTimezone(selected));
        dateViewModel.getDropdownSelection().observe(this, selected -> showAuxTimezone(selected));
        dateViewModel.getDurationText().observe(this, text -> setSharingLength(text));
        dateViewModel.getEndHint().observe(this, text -> showEndError(text));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scrollview);

        sharingLengthText = view.findViewById(R.id.sharing_length_tv);
        mainTimezoneText = view.findViewById(R.id.timezone_tv);
        auxTimezoneText = view.findViewById(R.id.other_timezone_tv);

        View startLayout = view.findViewById(R.id.start_date_layout);
        View endLayout = view.findViewById(R.id.end_date_layout);
        TextView startTitle = startLayout.findViewById(R.id.tab_title);
        startTitle.setText(R.string.ce_event_start);
        TextView endTitle = endLayout.findViewById(R.id.tab_title);
        endTitle.setText(R.string.ce_event_end);
        startDateText = startLayout.findViewById(R.id.date_tv);
        startTimeText = startLayout.findViewById(R.id.time_tv);
        startSlider = startLayout.findViewById(R.id.slider);
        endDivider = endLayout.findViewById(R.id.horizontal_divider);
        endDateText = endLayout.findViewById(R.id.date_tv);
        endTimeText = endLayout.findViewById(R.id.time_tv);
        endSlider = endLayout.findViewById(R.id.slider);
        endErrorText = endLayout.findViewById(R.id.error_state_tv);

        calendarView = view.findViewById(R.id.calendar_view);
        // The minimum is one second before now, so today stays selectable while earlier days
        // cannot be picked.
        calendarView.setMinDate(System.currentTimeMillis() - 1000);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView reports the month zero-based, e.g. March arrives as 2, and
                // dateViewModel receives it unchanged.
                dateViewModel.setSelectedDate(year, month, dayOfMonth);
            }
        });

        // A tab tap only asks dateViewModel, which answers with a PickerRequest that moves the
        // calendar and the sliders.
        startLayout.setOnClickListener(v -> onStartDateClick(v));
        endLayout.setOnClickListener(v -> onEndDateClick(v));
        // Time taps also go through dateViewModel, which replies through getStartTimeChanges or
        // getEndTimeChanges to open a TimePickerDialog.
        startTimeText.setOnClickListener(v -> onStartTimeClick(v));
        endTimeText.setOnClickListener(v -> onEndTimeClick(v));

        mainTimezoneSpinner = view.findViewById(R.id.main_tz_spinner);
        auxTimezoneSpinner = view.findViewById(R.id.aux_tz_spinner);
        auxTimezoneLayout = view.findViewById(R.id.aux_tz_layout);

        // Both spinners share the same item and dropdown layouts; their contents arrive later in
        // populateTimezones.
        mainTimezoneAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_layout_blue_text);
        mainTimezoneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        mainTimezoneSpinner.setAdapter(mainTimezoneAdapter);
        auxTimezoneAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_layout_blue_text);
        auxTimezoneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        auxTimezoneSpinner.setAdapter(auxTimezoneAdapter);

        mainTimezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The main spinner's choice goes to selectOption and the aux spinner's to
                // setTimeZone; each listener also copies the chosen text into its label.
                dateViewModel.selectOption((String) parent.getSelectedItem());
                mainTimezoneText.setText((String) parent.getSelectedItem());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        auxTimezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                dateViewModel.setTimeZone((String) parent.getSelectedItem());
                auxTimezoneText.setText((String) parent.getSelectedItem());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override
    protected void onEventData(CreateEventViewModel2.EventDraft draft) {
        // When the shared draft is delivered, dateViewModel derives its default start from it.
        dateViewModel.initDefaultStart(draft);
    }

    /**
     * Until an end date is chosen, the date text is main_blue and the time and divider are
     * INVISIBLE, keeping their space so the layout does not shift. Once a date is chosen the date
     * turns black and the time shows, and the time turns black only after a time is chosen too.
     */
    private void showEndDate(CreateEventViewModel.PickerState state) {
        endDateText.setText(state.dateText);
        endDateText.setTextColor(state.endDateSelectedState ?
                getResources().getColor(R.color.black) : getResources().getColor(R.color.main_blue));
        endTimeText.setVisibility(state.endDateSelectedState ? View.VISIBLE : View.INVISIBLE);
        endTimeText.setTextColor(state.timeSelectedState ?
                getResources().getColor(R.color.black) : getResources().getColor(R.color.main_blue));
        endTimeText.setText(state.timeText);
        endDivider.setVisibility(state.endDateSelectedState ? View.VISIBLE : View.INVISIBLE);
    }

    private void showStartDate(CreateEventViewModel.DateTimeText value) {
        startDateText.setText(value.dateText);
        startTimeText.setText(value.timeText);
    }

    private void showAuxTimezone(CreateEventViewModel.SelectionItem selected) {
        auxTimezoneSpinner.setSelection(selected.value);
        // The aux row is GONE unless the selection is marked selected.
        auxTimezoneLayout.setVisibility(selected.selected ? View.VISIBLE : View.GONE);
        if (selected.selected) {
            // Posted so the scroll runs after the newly visible aux row has been laid out;
            // scrolling at once could stop short of it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    private void populateTimezones(TimeZoneProvider timezones) {
        // dateViewModel gets the provider before the adapters change. The main adapter holds zone
        // names and the aux adapter display names, both in the provider's order, so positions
        // dateViewModel reports index into these lists.
        dateViewModel.setOptions(timezones);
        mainTimezoneAdapter.clear();
        mainTimezoneAdapter.addAll(timezones.getZoneNames());
        auxTimezoneAdapter.clear();
        auxTimezoneAdapter.addAll(timezones.getDisplayNames());
    }

    private void setSharingLength(String text) {
        sharingLengthText.setText(text);
    }

    private void showEndError(String text) {
        endErrorText.setText(text);
    }

    private void setNextEnabled(Boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    private void showToast(Event event) {
        // The content is a String; a null content shows no toast.
        String message = (String) event.getContentIfNotHandled();
        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showMainTimezone(CreateEventViewModel.SelectionItem selectionItem) {
        // If the position changes, the Spinner fires onItemSelected, which sends the item to
        // selectOption again.
        mainTimezoneSpinner.setSelection(selectionItem.value);
    }

    private void openEndTimePicker(Event event) {
        CreateEventViewModel.DateTimeFields time = (CreateEventViewModel.DateTimeFields) event.getContentIfNotHandled();
        if (time != null) {
            // is24HourView is false, so the dialog uses a 12-hour clock. It opens at the hour and
            // minute from dateViewModel, and the chosen time goes back through setEndTime.
            new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> onEndTimeSet(view, hourOfDay, minute),
                    time.hour, time.minute, false).show();
        }
    }

    private void onEndTimeSet(TimePicker view, int hourOfDay, int minute) {
        dateViewModel.setEndTime(hourOfDay, minute);
    }

    private void openStartTimePicker(Event event) {
        // Works like the end picker, but the result goes to setStartTime.
        CreateEventViewModel.DateTimeFields time = (CreateEventViewModel.DateTimeFields) event.getContentIfNotHandled();
        if (time != null) {
            new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> onStartTimeSet(view, hourOfDay, minute),
                    time.hour, time.minute, false).show();
        }
    }

    private void onStartTimeSet(TimePicker view, int hourOfDay, int minute) {
        dateViewModel.setStartTime(hourOfDay, minute);
    }

    private void onStartDateClick(View v) {
        dateViewModel.showStartDatePicker();
    }

    private void onEndDateClick(View v) {
        dateViewModel.showEndDatePicker();
    }

    private void onStartTimeClick(View v) {
        dateViewModel.showStartTimePicker();
    }

    private void onEndTimeClick(View v) {
        dateViewModel.showEndTimePicker();
    }

}
