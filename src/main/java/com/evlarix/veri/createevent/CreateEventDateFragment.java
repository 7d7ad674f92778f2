/*
 * Drives the event date step: a calendar, start and end tabs with date and time labels, a duration
 * label, an end error label and two timezone spinners. User input goes only to viewModel2:
 * calendar taps, tab and time clicks, and spinner picks. The handlers registered in c redraw the
 * labels, move the tab sliders, open time pickers, show toasts and enable nextButton. Those
 * handlers write to views looked up in a(View, Bundle), and the listeners set there call
 * viewModel2, which c assigns. Next hands the inherited viewModel to
 * viewModel2.validateAndContinue.
 */
package com.evlarix.veri.createevent;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel;
import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel2;

public class CreateEventDateFragment extends CreateEventBaseFragment {

    final String logTag = "FragmentStepEventDate";

    TextView sharingLengthTv;
    TextView otherTimezoneTv;
    TextView timezoneTv;
    ScrollView scrollView;

    TextView startDateTv;
    TextView startTimeTv;
    TextView endErrorTv;

    View startSlider;
    View endSlider;

    View endDivider;
    CalendarView calendarView;

    View auxTimezoneLayout;
    Spinner mainTzSpinner;
    Spinner auxTzSpinner;
    ArrayAdapter<CharSequence> mainAdapter;
    ArrayAdapter<CharSequence> auxAdapter;

    TextView endDateTv;
    TextView endTimeTv;

    /**
     * This is the step's own view model, typed CreateEventViewModel. It is separate from the
     * inherited viewModel, which supplies the timezone source and is passed in on Next.
     */
    CreateEventViewModel viewModel2;


    public CreateEventDateFragment() {
        super();
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.left_carat_1;
    }

    @Override
    public int getContentLayoutRes() {
        return R.layout.create_event_date_layout;
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scrollview);

        sharingLengthTv = view.findViewById(R.id.sharing_length_tv);
        timezoneTv = view.findViewById(R.id.timezone_tv);
        otherTimezoneTv = view.findViewById(R.id.other_timezone_tv);

        View startDateLayout = view.findViewById(R.id.start_date_layout);
        View endDateLayout = view.findViewById(R.id.end_date_layout);

        // Both tabs contain views with the same ids (tab_title, date_tv, time_tv, slider). Each
        // one must be found inside its own tab layout, or a lookup from the root could not tell
        // start from end.
        TextView start_label = startDateLayout.findViewById(R.id.tab_title);
        start_label.setText(R.string.ce_event_start);
        TextView end_label = endDateLayout.findViewById(R.id.tab_title);
        end_label.setText(R.string.ce_event_end);


        startDateTv = startDateLayout.findViewById(R.id.date_tv);
        startTimeTv = startDateLayout.findViewById(R.id.time_tv);

        startSlider = startDateLayout.findViewById(R.id.slider);

        endDivider = endDateLayout.findViewById(R.id.horizontal_divider);
        endDateTv = endDateLayout.findViewById(R.id.date_tv);
        endTimeTv = endDateLayout.findViewById(R.id.time_tv);
        endSlider = endDateLayout.findViewById(R.id.slider);
        endErrorTv = endDateLayout.findViewById(R.id.error_state_tv);

        calendarView = view.findViewById(R.id.calendar_view);
        // The minimum is 1000 ms before the current time, so days before today cannot be picked.
        calendarView.setMinDate(System.currentTimeMillis() - 1000);
        calendarView.setOnDateChangeListener(new CalendarDateChangeListener(this));

        // Clicks only notify viewModel2. The sliders and calendar change later, when getDateChange
        // reaches EventDateObserver.
        startDateLayout.setOnClickListener(v -> viewModel2.selectStartDate());

        endDateLayout.setOnClickListener(v -> viewModel2.selectEndDate());

        startTimeTv.setOnClickListener(v -> viewModel2.selectStartTime());

        endTimeTv.setOnClickListener(v -> viewModel2.selectEndTime());

        //timezones
        mainTzSpinner = view.findViewById(R.id.main_tz_spinner);
        auxTzSpinner = view.findViewById(R.id.aux_tz_spinner);

        auxTimezoneLayout = view.findViewById(R.id.aux_tz_layout);

        // Both adapters start empty and are filled when getTimeZoneSource emits in c. The
        // blue-text layout draws the closed spinner and the general layout draws its drop-down
        // rows.
        mainAdapter = new ArrayAdapter(o(), R.layout.spinner_layout_blue_text);
        mainAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        mainTzSpinner.setAdapter(mainAdapter);
        auxAdapter = new ArrayAdapter(o(), R.layout.spinner_layout_blue_text);
        auxAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        auxTzSpinner.setAdapter(auxAdapter);

        mainTzSpinner.setOnItemSelectedListener(new MainTimezoneSelectedListener(this));

        auxTzSpinner.setOnItemSelectedListener(new AuxTimezoneSelectedListener(this));
    }

    @Override
    protected void bindEventData(CreateEventViewModel2.EventDraft draft) {
        viewModel2.setDefaultDates(draft);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        // Scoped with ViewModelProviders.of(this), so this date state belongs to this fragment,
        // not to the activity.
        viewModel2 = ViewModelProviders.of(this).get(CreateEventViewModel.class);

        viewModel2.getErrorEvent().a(this, errorMessage -> {
            // A null here means the message was already consumed, so that error shows no second
            // toast.
            String em = errorMessage.getContentIfNotHandled();
            if (em != null) {
                Toast.makeText(o(), em, Toast.LENGTH_SHORT).show();
            }
        });

        viewModel2.getDateTimeText().a(this, dtDisplay -> {
            startDateTv.setText(dtDisplay.dateText);
            startTimeTv.setText(dtDisplay.timeText);
        });

        viewModel2.getEndDisplay().a(this, display -> {
            endDateTv.setText(display.dateText);
            // Without an end date, the date text turns main_blue, and the time label and divider
            // become INVISIBLE. They keep their space, so the row does not shift. The time text is
            // black only when hasEndTime is set.
            endDateTv.setTextColor(display.hasEndDate ? A().getColor(R.color.black) : A().getColor(R.color.main_blue));
            endTimeTv.setVisibility(display.hasEndDate ? View.VISIBLE : View.INVISIBLE);
            endTimeTv.setTextColor(display.hasEndTime ? A().getColor(R.color.black) : A().getColor(R.color.main_blue));
            endTimeTv.setText(display.timeText);
            endDivider.setVisibility(display.hasEndDate ? View.VISIBLE : View.INVISIBLE);
        });

        viewModel2.getStartDateEvent().a(this, selectionEvent -> {
            CreateEventViewModel.DateSelection startDateSelection = selectionEvent.getContentIfNotHandled();
            if (startDateSelection != null) {
                // Opens a 12-hour picker (is24HourView false) seeded with the selection's hour and
                // minute. The chosen time goes to setStartTime. A consumed selection opens
                // nothing.
                TimePickerDialog timePickerDialog = new TimePickerDialog(h(), (view, hourOfDay, minute) -> viewModel2.setStartTime(hourOfDay, minute),
                        startDateSelection.hour, startDateSelection.minute, false);

                timePickerDialog.show();
            }
        });

        viewModel2.getEndDateEvent().a(this, selectionEvent -> {
            CreateEventViewModel.DateSelection endDateSelection = selectionEvent.getContentIfNotHandled();
            if (endDateSelection != null) {
                // Same as the start picker, but the result goes to setEndTime.
                TimePickerDialog timePickerDialog = new TimePickerDialog(h(), (view, hourOfDay, minute) -> viewModel2.setEndTime(hourOfDay, minute),
                        endDateSelection.hour, endDateSelection.minute, false);

                timePickerDialog.show();
            }
        });

        viewModel2.getDateChange().a(this, new EventDateObserver(this));

        // nextButton comes from the base class. It is enabled or disabled exactly as getCanSave
        // reports.
        viewModel2.getCanSave().a(this, canContinue -> nextButton.setEnabled(canContinue));

        // The timezone lists come from the shared viewModel. viewModel2 receives the same source
        // before both adapters are cleared and refilled, so later spinner positions index into the
        // new lists.
        viewModel.getTimeZoneSource().a(this, resourceSource -> {
            viewModel2.setResources(resourceSource);

            mainAdapter.clear();
            mainAdapter.addAll(resourceSource.getMainTimeZones());

            auxAdapter.clear();
            auxAdapter.addAll(resourceSource.getAuxTimeZones());
        });

        viewModel2.getTypeEvent().a(this, selectedType -> {
            // The main spinner is positioned from getTypeEvent. Its MainTimezoneSelectedListener
            // reports picks back through selectEventType.
            mainTzSpinner.setSelection(selectedType.position);
        });

        viewModel2.getTypeSelection().a(this, auxWrapper -> {
            // The auxiliary spinner is positioned even when its row is being hidden with GONE.
            auxTzSpinner.setSelection(auxWrapper.position);
            auxTimezoneLayout.setVisibility(auxWrapper.visible ? View.VISIBLE : View.GONE);

            if (auxWrapper.visible) {
                // The scroll is posted to the scroll view's queue instead of running at once, so
                // it runs after the visibility change is handled.
                scrollView.post(new ScrollToBottomRunnable(this));
            }
        });

        viewModel2.getDurationText().a(this, s -> sharingLengthTv.setText(s));

        viewModel2.getEndError().a(this, s -> {
            // Set on every emission, so an empty string clears an earlier error.
            endErrorTv.setText(s);
        });

    }

    @Override
    protected void onNextClicked() {
        // This step does no validation itself. viewModel2 checks its state and acts on the shared
        // viewModel.
        viewModel2.validateAndContinue(viewModel);
    }
}
