/*
 * Shows an editable form for one event's settings, sends every edit to an EditEventViewModel and
 * redraws itself from that view model's LiveData streams. onAttach keeps the hosting
 * EditEventActivity and builds the PhotoPicker. onCreateView finds the views and installs
 * listeners that pass typed text, spinner positions and clicks to the view model. onViewModelReady
 * then registers observers that rebuild spinner adapters, fill their lists, bind the form, open
 * pickers and dialogs, and leave the screen. One-shot signals arrive wrapped in Event and are
 * acted on only when getContentIfNotHandled returns non-null. The picker's state is saved in
 * onSaveInstanceState and restored in onCreateView, and a picked photo is handed over in onResume.
 */
package com.evlarix.veri.eventsettings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.PlatformUtilsImpl;
import com.evlarix.veri.R;
import com.evlarix.veri.eventsettings.edit.EditEventViewModel;
import com.evlarix.veri.misc.PhotoPicker;
import com.evlarix.veri.viewmodel.BaseFragment;
import com.evlarix.veri.viewmodel.BaseViewModel;
import com.evlarix.veri.viewmodel.ListItem;
import com.evlarix.veri.viewmodel.Event;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EditEventFragment extends BaseFragment {
    /**
     * Both timezone adapters and typeAdapter are replaced, not reused, each time
     * setTimezoneAdapters or setTypeAdapter runs. They are null until those observers first fire.
     */
    ArrayAdapter<CharSequence> otherTimezoneAdapter;
    ArrayAdapter<CharSequence> timezoneAdapter;
    /**
     * Set in onAttach and read for system services, the event given to the view model, back
     * navigation and the save dialog's context.
     */
    EditEventActivity activity;
    EditText cohostNameEt;
    View cohostNameLayout;
    TextView durationTv;
    TextView endDateText;
    TextView endTimeText;
    EditText eventCodeEt;
    ImageView eventImageView;
    EditText eventNameEt;
    EditText eventTypeEt;
    EditText hostNameEt;
    final String logTag = getClass().getSimpleName();
    View otherTypeLayout;
    View otherTzLayout;
    Spinner otherTimezoneSpinner;
    /**
     * Created in onAttach. It carries a pick from onActivityResult through to onResume, and across
     * recreation through the saved bundle.
     */
    PhotoPicker photoHelper;
    View profileImageLayout;
    TextView saveButton;
    TextView startDateText;
    TextView startTimeText;
    Spinner timezoneSpinner;
    ArrayAdapter<ListItem> typeAdapter;
    Spinner typeSpinner;

    /**
     * Handles the Done key on the event code field. Clearing focus there fires the code field's
     * focus listener, so pressing Done also triggers checkEventCode.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener {
        private EditorActionListener() {
        }

        @Override // android.widget.TextView.OnEditorActionListener
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) EditEventFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                v.clearFocus();
                // Returning true consumes Done, so the editor's default Done handling does not
                // also run.
                return true;
            }
            // Any other action, such as Next, is left to the default handling.
            return false;
        }
    }

    // Attaches to the hosting activity and prepares the photo picker.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes this fragment usable only inside an EditEventActivity; any other host
        // fails here with a ClassCastException.
        this.activity = (EditEventActivity) context;
        // Built on attach because view creation restores its state from savedInstanceState, and
        // both onResume and the result callback read it. All of these need it non-null.
        this.photoHelper = new PhotoPicker(this.activity, this.activity.getUserRepo(), this);
    }

    public EditEventViewModel createEditEventViewModel() {
        // Reads activity.event when called, so a view model built after onEventEdited starts from
        // the saved copy of the event.
        return new EditEventViewModel(this.activity.appComponent, this.activity.event, new PlatformUtilsImpl(getContext()));
    }

    @Override // com.evlarix.veri.viewmodel.BaseFragment
    public BaseViewModel createViewModel() {
        // Called by BaseFragment; because it always returns an EditEventViewModel, the casts of
        // viewModel throughout this class hold.
        return createEditEventViewModel();
    }

    // Inflates the settings form and wires its listeners.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the layout's root layout_ attributes are not resolved against
        // container; the framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.edit_event_settings_fragment, null);
        // Only a recreated fragment gets a bundle; on first creation the picker keeps the fresh
        // state built in onAttach.
        if (savedInstanceState != null) {
            this.photoHelper.restoreState(savedInstanceState);
        }
        this.otherTypeLayout = view.findViewById(R.id.other_type_layout);
        this.eventTypeEt = (EditText) view.findViewById(R.id.event_type_et);
        this.eventNameEt = (EditText) view.findViewById(R.id.event_name_et);
        this.eventCodeEt = (EditText) view.findViewById(R.id.event_code_edit);
        this.eventImageView = (ImageView) view.findViewById(R.id.event_image_view);
        this.profileImageLayout = view.findViewById(R.id.profile_image_layout);
        this.saveButton = (TextView) view.findViewById(R.id.save_button);
        this.startDateText = (TextView) view.findViewById(R.id.start_date_text);
        this.startTimeText = (TextView) view.findViewById(R.id.start_time_text);
        this.endDateText = (TextView) view.findViewById(R.id.end_date_text);
        this.endTimeText = (TextView) view.findViewById(R.id.end_time_text);
        this.durationTv = (TextView) view.findViewById(R.id.duration_tv);
        this.timezoneSpinner = (Spinner) view.findViewById(R.id.timezone_spinner);
        this.otherTimezoneSpinner = (Spinner) view.findViewById(R.id.other_timezone_spinner);
        this.typeSpinner = (Spinner) view.findViewById(R.id.type_spinner);
        this.hostNameEt = (EditText) view.findViewById(R.id.host_name_et);
        this.cohostNameEt = (EditText) view.findViewById(R.id.cohost_name_et);
        this.cohostNameLayout = view.findViewById(R.id.cohost_name_layout);
        // Set before any form state arrives; bindForm later sets these from showCohost and
        // otherTimeZoneSelected.
        this.cohostNameLayout.setVisibility(View.GONE);
        this.otherTzLayout = view.findViewById(R.id.other_tz_layout);
        this.otherTzLayout.setVisibility(View.GONE);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onSaveClicked(view2);
            }
        });
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onBackClicked(view2);
            }
        });
        // This watcher, like the others, also fires for programmatic setText. Each time bindForm
        // writes the name, onNameChanged receives that same value again.
        this.eventNameEt.addTextChangedListener(new TextChangeWatcher() {
            @Override // com.evlarix.veri.eventsettings.EditEventFragment.TextChangeWatcher
            public void onTextValueChanged(String value) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onNameChanged(value);
            }
        });
        this.hostNameEt.addTextChangedListener(new TextChangeWatcher() {
            @Override // com.evlarix.veri.eventsettings.EditEventFragment.TextChangeWatcher
            public void onTextValueChanged(String value) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onHostNameChanged(value);
            }
        });
        this.cohostNameEt.addTextChangedListener(new TextChangeWatcher() {
            @Override // com.evlarix.veri.eventsettings.EditEventFragment.TextChangeWatcher
            public void onTextValueChanged(String value) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onCoHostNameChanged(value);
            }
        });
        // AllCaps upper-cases input and LengthFilter keeps at most 40 characters. Text set by code
        // passes these filters too, so a 45-character code from the view model is cut to 40 on
        // screen.
        InputFilter allCaps = new InputFilter.AllCaps();
        InputFilter lengthFilter = new InputFilter.LengthFilter(40);
        // setFilters replaces any filters the layout declared, so only these two apply.
        this.eventCodeEt.setFilters(new InputFilter[]{allCaps, lengthFilter});
        this.eventCodeEt.setOnEditorActionListener(new EditorActionListener());
        this.eventCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override // android.view.View.OnFocusChangeListener
            public void onFocusChange(View v, boolean hasFocus) {
                // The code is checked only when the field loses focus, not per keystroke. Typed "
                // ab1 " shows as " AB1 " and is sent as "AB1" after trim.
                if (!hasFocus) {
                    ((EditEventViewModel) EditEventFragment.this.viewModel).checkEventCode(EditEventFragment.this.eventCodeEt.getText().toString().trim());
                }
            }
        });
        // Touching the type spinner closes the keyboard so the drop-down is not covered. Returning
        // false lets the spinner still receive the touch and open.
        this.typeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) EditEventFragment.this.activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
        // Shifts the drop-down up by 90 dp; on a screen with density 2.0, dpToPx turns this into
        // -180 px.
        this.typeSpinner.setDropDownVerticalOffset(AppUtils.dpToPx(-90.0f, this.activity));
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onItemSelected(AdapterView<?> parent, View view2, int position, long id) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onEventTypeSelected((ListItem) EditEventFragment.this.typeSpinner.getSelectedItem());
            }

            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The free-text type field is shown only while form.isOther is true; its text goes to
        // onOtherTypeChanged.
        this.eventTypeEt.addTextChangedListener(new TextChangeWatcher() {
            @Override // com.evlarix.veri.eventsettings.EditEventFragment.TextChangeWatcher
            public void onTextValueChanged(String value) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onOtherTypeChanged(value);
            }
        });
        // Tapping the image starts the picker; the result comes back through onActivityResult and
        // is applied in onResume.
        this.eventImageView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onImageClicked(view2);
            }
        });
        // None of the four date and time fields opens a dialog directly. Each asks the view model,
        // whose DatePickerState or TimePickerState brings back the values and bounds to show.
        this.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onStartDateClicked(view2);
            }
        });
        this.startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onStartTimeClicked(view2);
            }
        });
        this.endDateText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onEndDateClicked(view2);
            }
        });
        this.endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                EditEventFragment.this.onEndTimeClicked(view2);
            }
        });
        // The position is passed as is, so the view model's timezone list, this adapter and
        // form.partialIndex must share one order. The same holds for the other timezone spinner
        // and form.selectedIndex.
        this.timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onItemSelected(AdapterView<?> parent, View view2, int pos, long id) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onTimeZoneSelected(pos);
            }

            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.otherTimezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onItemSelected(AdapterView<?> parent, View view2, int pos, long id) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).onDisplayZoneSelected(pos);
            }

            @Override // android.widget.AdapterView.OnItemSelectedListener
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    private void onBackClicked(View v) {
        // The back arrow goes through the activity's onBackPressed rather than calling requestExit
        // here.
        this.activity.onBackPressed();
    }

    private void onSaveClicked(View v) {
        ((EditEventViewModel) this.viewModel).onSaveClicked();
    }

    private void onImageClicked(View v) {
        // Returns at once; the chosen photo is read later in onResume once isPhotoSelected reports
        // it.
        this.photoHelper.pickPhoto();
    }

    private void onStartDateClicked(View v) {
        ((EditEventViewModel) this.viewModel).openStartDatePicker();
    }

    private void onStartTimeClicked(View v) {
        ((EditEventViewModel) this.viewModel).openStartTimePicker();
    }

    private void onEndDateClicked(View v) {
        ((EditEventViewModel) this.viewModel).openEndDatePicker();
    }

    private void onEndTimeClicked(View v) {
        ((EditEventViewModel) this.viewModel).openEndTimePicker();
    }

    @Override // com.evlarix.veri.viewmodel.BaseFragment
    public void onViewModelReady(BaseViewModel viewModel, LifecycleOwner owner) {
        // Called by BaseFragment once the view model exists, so every observer below is attached
        // only after onCreateView has found the views.
        observeEditEventViewModel((EditEventViewModel) viewModel, owner);
    }

    /**
     * The adapter observers are registered before the list observers, so they deliver first.
     * setEventTypes, setTimezones and setOtherTimezones write into typeAdapter, timezoneAdapter and
     * otherTimezoneAdapter, and those stay null until getNotYetEnded and getUpcoming have fired.
     */
    public void observeEditEventViewModel(final EditEventViewModel viewModel, LifecycleOwner owner) {
        viewModel.getMessages().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public void onChanged(Object obj) {
                // The message content is received here, but getContentIfNotHandled is not called
                // on it.
                onStringEvent((Event<String>) obj);
            }

            public void onStringEvent(Event<String> stringEvent) {
            }
        });
        viewModel.getEventResult().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.onEventEdited((Event) obj);
            }
        });
        viewModel.getNotYetEnded().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // The flag picks the spinner's look, and the adapter is replaced every time the
                // value changes.
                EditEventFragment.this.setTypeAdapter((Boolean) obj);
            }
        });
        viewModel.getUpcoming().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.setTimezoneAdapters((Boolean) obj);
            }
        });
        viewModel.getListItems().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.setEventTypes((List) obj);
            }
        });
        viewModel.getFormState().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // Every form state is written into all fields, so each emission overwrites
                // whatever the user has typed but not yet reported.
                EditEventFragment.this.bindForm((EditEventViewModel.EventFormState) obj);
            }
        });
        viewModel.getCodeError().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.onEventCodeUpdated((Event) obj);
            }
        });
        viewModel.getDatePickerEvent().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // The view model is captured so the dialog's callbacks can reach it without
                // casting this.viewModel.
                EditEventFragment.this.showDatePicker(viewModel, (Event) obj);
            }
        });
        viewModel.getTimePickerEvent().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.showTimePicker(viewModel, (Event) obj);
            }
        });
        viewModel.getZoneNames().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.setTimezones((List) obj);
            }
        });
        viewModel.getDisplayNames().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.setOtherTimezones((List) obj);
            }
        });
        viewModel.getHasChanges().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // The save button's enabled state and color follow getHasChanges directly.
                EditEventFragment.this.setSaveEnabled((Boolean) obj);
            }
        });
        viewModel.getConfirmExit().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // Opens the save-or-discard dialog; exitScreen handles a plain exit.
                EditEventFragment.this.onSaveRequested((Event) obj);
            }
        });
        viewModel.getExit().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                EditEventFragment.this.exitScreen((Event) obj);
            }
        });
        viewModel.getLoading().observe(owner, new Observer() {
            @Override // androidx.lifecycle.Observer
            public final void onChanged(Object obj) {
                // setProgressVisible calls getView(), so this observer expects the fragment's view
                // to still exist.
                EditEventFragment.this.setProgressVisible((Boolean) obj);
            }
        });
    }

    private void onEventEdited(Event otherEvent) {
        // Returns the saved model once; later deliveries of the same Event yield null and are
        // ignored.
        com.evlarix.veri.model.Event event = (com.evlarix.veri.model.Event) otherEvent.getContentIfNotHandled();
        if (event != null) {
            // Replaces the activity's copy so a view model created later by
            // createEditEventViewModel starts from the saved event.
            this.activity.event = event;
            Intent intent = new Intent("action_event_edited");
            // The broadcast carries no extras, only the action name, so any receiver must read the
            // event itself.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Items are added in list order, so a position in the view model's list is the same position
     * in the spinner. bindForm's form.eventType.position relies on that.
     */
    private void setEventTypes(List<ListItem> items) {
        this.typeAdapter.clear();
        for (ListItem item : items) {
            this.typeAdapter.add(item);
        }
        this.typeAdapter.notifyDataSetChanged();
    }

    private void onEventCodeUpdated(Event otherEvent) {
        String code = (String) otherEvent.getContentIfNotHandled();
        // A null means this value was already handled. Setting the text does not re-run
        // checkEventCode, which fires only on focus loss.
        if (code != null) {
            this.eventCodeEt.setText(code);
        }
    }

    private void exitScreen(Event exitEvent) {
        // Leaves through backPressedDefault, and only once for each exit Event.
        if (exitEvent.getContentIfNotHandled() != null) {
            this.activity.backPressedDefault();
        }
    }

    private void setProgressVisible(Boolean b) {
        getView().findViewById(R.id.progress_bar).setVisibility(b.booleanValue() ? View.VISIBLE : View.GONE);
    }

    private void setOtherTimezones(List<String> timezones) {
        this.otherTimezoneAdapter.clear();
        for (String timezone : timezones) {
            this.otherTimezoneAdapter.add(timezone);
        }
        this.otherTimezoneAdapter.notifyDataSetChanged();
        EditEventViewModel.EventFormState form = ((EditEventViewModel) this.viewModel).getFormState().getValue();
        // Replacing the items can move the spinner to another entry, so the current form's index
        // is reapplied. Before any form state exists, bindForm applies it later.
        if (form != null) {
            this.otherTimezoneSpinner.setSelection(form.selectedIndex);
        }
    }

    private void setTimezones(List<String> timezones) {
        this.timezoneAdapter.clear();
        for (String timezone : timezones) {
            this.timezoneAdapter.add(timezone);
        }
        this.timezoneAdapter.notifyDataSetChanged();
        EditEventViewModel.EventFormState form = ((EditEventViewModel) this.viewModel).getFormState().getValue();
        if (form != null) {
            this.timezoneSpinner.setSelection(form.partialIndex);
        }
    }

    private void setSaveEnabled(Boolean isEnabled) {
        // Blue when saving is possible, gray otherwise; the enabled state changes together with
        // the color.
        this.saveButton.setTextColor(isEnabled.booleanValue() ? getResources().getColor(R.color.main_blue) : getResources().getColor(R.color.options_menu_gray));
        this.saveButton.setEnabled(isEnabled.booleanValue());
    }

    private void onSaveRequested(Event otherEvent) {
        // The dialog is shown at most once for each confirm Event.
        if (otherEvent.getContentIfNotHandled() != null) {
            showSaveConfirmDialog();
        }
    }

    /**
     * Each call puts a new, empty adapter on the spinner, so any items set earlier are dropped.
     * getListItems has to emit again after a getNotYetEnded change, or the spinner stays empty.
     */
    private void setTypeAdapter(Boolean isWritable) {
        // When not writable, only the closed spinner's look changes; the spinner itself is
        // disabled only by lockAllFields.
        int spinnerLayout = isWritable.booleanValue() ? R.layout.edit_event_tz_spinner_display : R.layout.spinner_disabled_tv;
        this.typeAdapter = new ArrayAdapter<>(getContext(), spinnerLayout);
        this.typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        this.typeSpinner.setAdapter(this.typeAdapter);
    }

    private void setTimezoneAdapters(Boolean isEnabled) {
        // Both timezone spinners share one layout choice, and both lose their items here until
        // getZoneNames and getDisplayNames emit again.
        int spinnerLayout = isEnabled.booleanValue() ? R.layout.edit_event_tz_spinner_display : R.layout.spinner_disabled_tv;
        this.timezoneAdapter = new ArrayAdapter<>(getContext(), spinnerLayout);
        this.timezoneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        this.timezoneSpinner.setAdapter(this.timezoneAdapter);
        this.otherTimezoneAdapter = new ArrayAdapter<>(getContext(), spinnerLayout);
        this.otherTimezoneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        this.otherTimezoneSpinner.setAdapter(this.otherTimezoneAdapter);
    }

    private void showDatePicker(final EditEventViewModel viewModel, Event state) {
        DatePickerDialog dialog;
        EditEventViewModel.DatePickerState datePickerState = (EditEventViewModel.DatePickerState) state.getContentIfNotHandled();
        if (datePickerState != null) {
            // Picker months are zero-based, so March arrives and leaves as 2. The start picker is
            // bounded below by minDate and the end picker above by maxDate.
            if (datePickerState.isStart) {
                dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override // android.app.DatePickerDialog.OnDateSetListener
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        viewModel.onStartDateChanged(year, month, day);
                    }
                }, datePickerState.year, datePickerState.month, datePickerState.day);
                // minDate and maxDate are epoch milliseconds, as DatePicker expects.
                dialog.getDatePicker().setMinDate(datePickerState.minDate);
            } else {
                dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override // android.app.DatePickerDialog.OnDateSetListener
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        viewModel.onEndDateChanged(year, month, day);
                    }
                }, datePickerState.year, datePickerState.month, datePickerState.day);
                dialog.getDatePicker().setMaxDate(datePickerState.maxDate);
            }
            // The dialog is not kept; after it closes, only the listener's call to the view model
            // remains.
            dialog.show();
        }
    }

    private void showTimePicker(final EditEventViewModel viewModel, Event state) {
        TimePickerDialog.OnTimeSetListener listener;
        EditEventViewModel.TimePickerState timePickerState = (EditEventViewModel.TimePickerState) state.getContentIfNotHandled();
        if (timePickerState != null) {
            // isEnd picks the end handler, and any other state goes to the start handler.
            if (timePickerState.isEnd) {
                listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override // android.app.TimePickerDialog.OnTimeSetListener
                    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        EditEventFragment.onEndTimeSet(viewModel, timePicker, hourOfDay, minute);
                    }
                };
            } else {
                listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override // android.app.TimePickerDialog.OnTimeSetListener
                    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        EditEventFragment.onStartTimeSet(viewModel, timePicker, hourOfDay, minute);
                    }
                };
            }
            // Passing false shows a 12-hour clock with AM/PM, but hourOfDay still comes back as 0
            // to 23; 3 PM arrives as 15.
            new TimePickerDialog(getContext(), listener, timePickerState.hour, timePickerState.minute, false).show();
        }
    }

    private void bindForm(EditEventViewModel.EventFormState form) {
        // Each setText here fires its watcher, so name, other type, host and co-host are sent back
        // to the view model with the bound values.
        this.eventNameEt.setText(form.name);
        // The index must fit the items currently in typeAdapter. setSelection then reports the
        // item through the type spinner listener, which calls onEventTypeSelected.
        this.typeSpinner.setSelection(form.eventType.position);
        this.eventTypeEt.setText(form.otherType);
        this.hostNameEt.setText(form.hostName);
        this.cohostNameEt.setText(form.cohostName);
        this.eventCodeEt.setText(form.hash);
        // Picasso loads the URL off the main thread, so the old image can stay visible until the
        // new one arrives.
        Picasso.with(getContext()).load(form.imageUrl).into(this.eventImageView);
        this.startDateText.setText(form.startDate);
        this.startTimeText.setText(form.startTime);
        this.endDateText.setText(form.endDate);
        this.endTimeText.setText(form.endTime);
        this.otherTypeLayout.setVisibility(form.isOther ? View.VISIBLE : View.GONE);
        this.cohostNameLayout.setVisibility(form.showCohost ? View.VISIBLE : View.GONE);
        this.cohostNameEt.setHint(form.cohostLabel);
        this.durationTv.setText(form.duration);
        // These selections need filled adapters. If the name lists arrive later, setTimezones and
        // setOtherTimezones reapply these same indexes.
        this.timezoneSpinner.setSelection(form.partialIndex);
        this.otherTimezoneSpinner.setSelection(form.selectedIndex);
        this.otherTzLayout.setVisibility(form.otherTimeZoneSelected ? View.VISIBLE : View.GONE);
        // Locking is one-way. No code in this class re-enables a field, so a later form state with
        // live or ended false leaves the fields locked.
        if (form.live) {
            lockStartFields();
        }
        // ended covers the start fields too, so both flags may be true together without harm.
        if (form.ended) {
            lockAllFields();
        }
    }

    private void showSaveConfirmDialog() {
        // setCancelable(false) stops Back or an outside tap from closing the dialog, so the user
        // has to choose save or discard.
        new AlertDialog.Builder(this.activity).setMessage("Wait, do you want to save your changes?").setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).saveChanges();
            }
        }).setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                ((EditEventViewModel) EditEventFragment.this.viewModel).discardChangesAndExit();
            }
        }).setCancelable(false).show();
    }

    private void lockAllFields() {
        // Fields are disabled and grayed, and their compound drawables are removed; the three
        // spinners are only disabled, without recoloring.
        int grayColor = getResources().getColor(R.color.light_text_color);
        this.eventImageView.setEnabled(false);
        this.eventTypeEt.setEnabled(false);
        this.eventTypeEt.setTextColor(grayColor);
        this.eventTypeEt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.eventCodeEt.setEnabled(false);
        this.eventCodeEt.setTextColor(grayColor);
        this.eventNameEt.setEnabled(false);
        this.eventNameEt.setTextColor(grayColor);
        this.startDateText.setEnabled(false);
        this.startDateText.setTextColor(grayColor);
        this.startDateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.startTimeText.setEnabled(false);
        this.startTimeText.setTextColor(grayColor);
        this.startTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.endDateText.setEnabled(false);
        this.endDateText.setTextColor(grayColor);
        this.endDateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.endTimeText.setEnabled(false);
        this.endTimeText.setTextColor(grayColor);
        this.endTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.timezoneSpinner.setEnabled(false);
        this.otherTimezoneSpinner.setEnabled(false);
        this.typeSpinner.setEnabled(false);
        this.hostNameEt.setEnabled(false);
        this.hostNameEt.setTextColor(grayColor);
        this.hostNameEt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.cohostNameEt.setEnabled(false);
        this.cohostNameEt.setTextColor(grayColor);
        this.cohostNameEt.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        // getView() must be non-null here; hiding the small camera badge leaves no hint that the
        // photo can be changed.
        View miniCamera = getView().findViewById(R.id.mini_camera_img);
        miniCamera.setVisibility(View.GONE);
    }

    private void lockStartFields() {
        // Only the start date, start time and both timezones are locked, so end date and time stay
        // editable while the event is live.
        int grayColor = getResources().getColor(R.color.light_text_color);
        this.startDateText.setEnabled(false);
        this.startDateText.setTextColor(grayColor);
        this.startDateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.startTimeText.setEnabled(false);
        this.startTimeText.setTextColor(grayColor);
        this.startTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        this.timezoneSpinner.setEnabled(false);
        this.otherTimezoneSpinner.setEnabled(false);
    }

    // On resume, hands a freshly picked photo to the view model and shows it.
    @Override
    public void onResume() {
        super.onResume();
        // isPhotoSelected is set by onPhotoResult. onActivityResult runs before onResume, so the
        // pick is handled on the resume that follows it.
        if (this.photoHelper.isPhotoSelected()) {
            ((EditEventViewModel) this.viewModel).onPhotoSelected(this.photoHelper.getPhotoFile());
            // Picasso caches by file. Invalidating first makes it read the new contents even if
            // this same file was loaded earlier.
            Picasso.with(this.activity).invalidate(this.photoHelper.getPhotoFile());
            Picasso.with(this.activity).load(this.photoHelper.getPhotoFile()).into(this.eventImageView);
            // Clearing the picker keeps the next onResume from sending the same photo again.
            this.photoHelper.reset();
        }
    }

    private static void onStartTimeSet(EditEventViewModel viewModel, TimePicker view, int hour, int minute) {
        // hour is 0 to 23 whatever clock style the dialog showed.
        viewModel.onStartTimeChanged(hour, minute);
    }

    private static void onEndTimeSet(EditEventViewModel viewModel, TimePicker view, int hour, int minute) {
        // Same as onStartTimeSet, but for the end time.
        viewModel.onEndTimeChanged(hour, minute);
    }

    // Forwards activity results to the photo picker.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the picker whatever its request code; the picker receives
        // requestCode along with the data.
        this.photoHelper.onPhotoResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        ((EditEventViewModel) this.viewModel).requestExit();
    }

    // Saves the photo picker's state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The picker's state goes into the same bundle that onCreateView hands to restoreState.
        this.photoHelper.saveState(outState);
    }

    /**
     * Reduces TextWatcher to one callback carrying the whole new text. It fires for user typing
     * and programmatic setText alike.
     */
    abstract class TextChangeWatcher implements TextWatcher {
        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable s) {
        }

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sends the full current text, not just the changed range, so a paste of five
            // characters into "AB" sends the full seven-character result.
            onTextValueChanged(s.toString());
        }

        public abstract void onTextValueChanged(String str);

        TextChangeWatcher() {
        }
    }
}
